package com.adventnet.zoho.db.service;

import static com.adventnet.zoho.db.service.WebAppClient.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.iam.IAMUtil;
import com.adventnet.zc.server.util.DropboxUtils;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The gadgets and cloud sources through the running web app behind the licence filter, as its administrator (no cloud host is reached). */
public class GadgetsWebAppTest
{
	@BeforeClass
	public static void startWebApp() throws Exception
	{
		System.setProperty("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[32]));
		WebAppClient.start("_gadgets");
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		WebAppClient.stop();
	}

	/** A Dropbox account stored for the user (as its sign-in callback stores it) gives its token back, and is removed again. */
	@Test
	public void dropBoxGivesTheStoredAccountsToken() throws Exception
	{
		IAMUtil.setCurrentUser(WebAppClient.admin);
		String zuid = String.valueOf(WebAppClient.admin.getZUID());
		JSONObject account = new JSONObject().put("account_id", "dbid:A1").put("refresh_token", "refresh-1").put("client_id", "client").put("client_secret", "secret");
		DropboxUtils dropbox = new DropboxUtils();
		assertTrue(dropbox.addDropboxToken(account, "ZohoReports", zuid, "127.0.0.1"));
		// Dropbox isn't reached here: the stored refresh token is what the user gets.
		JSONObject token = new JSONObject(request("POST", "/gadgetsapi/v1/getUserToken", "zservice", "ZohoReports", "accountId", "dbid:A1", "response_type", "raw")[1]);
		assertEquals("refresh-1", token.getJSONObject("response").getString("access_token"));
		assertEquals(1, dropbox.getMultipleDropboxAccessToken("ZohoReports", zuid).length());
		assertEquals(0, dropbox.getMultipleDropboxAccessToken("ZohoSheet", zuid).length());
		assertTrue(dropbox.deleteDropboxAccessToken("ZohoReports", zuid, "dbid:A1"));
		assertEquals(0, dropbox.getMultipleDropboxAccessToken("ZohoReports", zuid).length());
	}

	@Test
	public void gadgetsServletChecksTheStoredKeys() throws Exception
	{
		assertEquals("false", request("POST", "/zropgadgetsapi/keys", "action", "checkIfKeyExists", "TYPE", "DROPBOX")[1].trim());
		assertEquals("success", request("POST", "/zropgadgetsapi/keys", "action", "saveDropBoxClientInfo", "dropBoxAplusClientId", "cid", "dropBoxAplusClientSecret", "csecret")[1].trim());
	}

	@Test
	public void office365AuthenticationNeedsTheService() throws Exception
	{
		String[] answer = request("GET", "/gadgetsapi/authentication");
		assertEquals("400", answer[0]);
		assertEquals("zservice missing", new JSONObject(answer[1]).getJSONObject("response").getString("message"));
		assertEquals(0, new JSONObject(request("GET", "/gadgetsapi/authentication/email")[1]).getJSONArray("users").length());
	}

	@Test
	public void googleSourcesRefuseIncompleteOrUnsignedRequests() throws Exception
	{
		assertEquals("resource is missing", new JSONObject(request("GET", "/gadgetsapi/google/v1/ads/list")[1]).getJSONObject("response").getString("message"));
		assertEquals("fields is missing", new JSONObject(request("GET", "/gadgetsapi/google/v2/ads/customers")[1]).getJSONObject("response").getString("message"));
		assertEquals("401", request("GET", "/gadgetsapi/google/v2/analytics/accounts")[0]);
	}

	@Test
	public void oauthDispatcherAnswersAnUnknownIntegrationWithTheErrorPage() throws Exception
	{
		String[] answer = request("GET", "/OAuthDispatcher", "state", "x", "code", "y");
		assertEquals("/error", answer[1].trim());
		assertFalse(request("GET", "/OAuthDispatcher")[1].isEmpty());
	}
}
