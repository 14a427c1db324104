package com.adventnet.zoho.db.onpremise.settings;

import static com.adventnet.zoho.db.onpremise.OnPremRequests.*;
import static org.junit.Assert.*;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZROPSettingsResourceTest {

	@BeforeClass
	public static void startServer() throws Exception {
		start();
	}

	@Test
	public void licencePageIsRefusedWithoutAValidLicence() throws Exception {
		Response[] answer = new Response[1];
		behindSignIn(request("GET", ADMIN_ZUID, ADMIN_EMAIL), (rq, rs) -> answer[0] = new ZROPSettingsResource().getLicenseDetails((HttpServletRequest) rq));
		assertEquals(500, answer[0].getStatus());
		JSONObject details = new JSONObject((String) answer[0].getEntity());
		assertFalse(details.getBoolean("status"));
		assertFalse(details.has("licPageDetails"));
	}
}
