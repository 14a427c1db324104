package com.adventnet.zoho.db.onpremise.payments;

import static com.adventnet.zoho.db.onpremise.OnPremRequests.*;
import static org.junit.Assert.*;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.util.ZDBUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZROPLicenseControllerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		start();
	}

	/** The licence page's action, as the client framework runs the view's controller behind the sign-in filter. */
	private static JSONObject register() throws Exception {
		Answer answer = new Answer();
		HttpServletRequest request = upload(ADMIN_ZUID, ADMIN_EMAIL, "License.xml", "<License><User name=\"admin\"/></License>", "ZDBACTION", "REGISTERLICENSE");
		behindSignIn(request, (rq, rs) -> {
			try {
				new ZROPLicenseController().processEvent(new ViewContext("licence", (HttpServletRequest) rq), (HttpServletRequest) rq, response(answer), "REGISTERLICENSE");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return new JSONObject(answer.body.toString());
	}

	@Test
	public void registrationWaitsForTheAdminPasswordAndTheLicenceIsRefused() throws Exception {
		ZDBUtil.updateOrInsertSysPropValue("zrop.administrator.password.changed", "false");
		JSONObject beforeChange = register();
		assertEquals("error", beforeChange.getString("status"));
		assertEquals("zrop.license.js.msg.changePswd", beforeChange.getString("message"));

		ZDBUtil.updateOrInsertSysPropValue("zrop.administrator.password.changed", "true");
		JSONObject registered = register();
		assertEquals("error", registered.getString("status"));
		assertEquals("zrop.register.license.js.failure", registered.getString("message"));
		assertNull(ZROPLicense.getInstance());
	}
}
