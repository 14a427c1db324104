package com.adventnet.zoho.db.onpremise.login;

import static com.adventnet.zoho.db.onpremise.OnPremRequests.*;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZROPLoginServletTest {

	private static final String PARTNER_EMAIL = "hidden+partner+admin@op.com";

	@BeforeClass
	public static void startServer() throws Exception {
		start();
	}

	private static JSONObject changePassword(String oldPassword, String newPassword) throws Exception {
		return new JSONObject(serve(new ZROPLoginServlet(), request("POST", PARTNER_ZUID, PARTNER_EMAIL, "TASK", "changepwd", "userName", PARTNER_EMAIL,
				"oldP", oldPassword, "newP", newPassword, "newP1", newPassword)).body.toString());
	}

	@Test
	public void passwordIsChangedAndTheOldOneNoLongerHolds() throws Exception {
		// the sign-in table keeps the password from an earlier run on the same database
		com.adventnet.iam.IAMProxy.getInstance().getUserAPI().resetPassword(PARTNER_ZUID, "first-pass1");
		assertEquals("success", changePassword("first-pass1", "Second-pass2").getString("status"));
		JSONObject withOldPassword = changePassword("first-pass1", "Third-pass3");
		assertEquals("error", withOldPassword.getString("status"));
		assertEquals("U110", withOldPassword.getString("ErrorCode"));
		assertEquals("success", changePassword("Second-pass2", "Third-pass3").getString("status"));
	}

	@Test
	public void requestWithoutATaskAnswersError() throws Exception {
		assertEquals("error", new JSONObject(serve(new ZROPLoginServlet(), request("POST", PARTNER_ZUID, PARTNER_EMAIL)).body.toString()).getString("status"));
	}
}
