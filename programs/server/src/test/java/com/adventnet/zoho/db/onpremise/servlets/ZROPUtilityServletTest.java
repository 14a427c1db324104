package com.adventnet.zoho.db.onpremise.servlets;

import static com.adventnet.zoho.db.onpremise.OnPremRequests.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ZROPUtilityServletTest {

	@BeforeClass
	public static void startServer() throws Exception {
		start();
	}

	private static String banner(long zuid) throws Exception {
		return queryOne("SELECT PROPVALUE FROM ZDBUserProps WHERE USER_ZUID = ? AND PROPNAME = 'CANSHOWLOGINBANNER'", zuid);
	}

	@Test
	public void loginBannerIsHiddenOnlyWhenTheUserAsks() throws Exception {
		update("DELETE FROM ZDBUserProps WHERE PROPNAME = 'CANSHOWLOGINBANNER'");
		serve(new ZROPUtilityServlet(), request("GET", PARTNER_ZUID, "hidden+partner+admin@op.com", "ZROP_ACTION", "HIDERSHOWLOGINBANNER", "ACTION", "SHOW"));
		assertNull(banner(PARTNER_ZUID));

		serve(new ZROPUtilityServlet(), request("GET", ADMIN_ZUID, ADMIN_EMAIL, "ZROP_ACTION", "HIDERSHOWLOGINBANNER", "ACTION", "HIDE"));
		assertEquals("false", banner(ADMIN_ZUID));
	}
}
