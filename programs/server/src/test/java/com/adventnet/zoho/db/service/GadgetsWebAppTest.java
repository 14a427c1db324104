package com.adventnet.zoho.db.service;

import static com.adventnet.zoho.db.service.WebAppClient.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.iam.IAMUtil;
import com.adventnet.zc.server.util.DropboxUtils;
import com.adventnet.zc.server.util.ConnectionUtil;
import com.adventnet.zoho.db.onpremise.OnPremRequests;
import com.sun.net.httpserver.HttpServer;
import com.zoho.gadgets.server.user.microsoft.MicrosoftDatabaseAccessImpl;
import com.zoho.gadgets.server.util.authorization.services.Office365OAuth;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gadgets and cloud sources through the running web app behind the licence filter, as its administrator. No cloud host is
 * reached: the setting cloud.services.url points them at a local answerer, which answers a token exchange with a token made from
 * the refresh token it was given, and any other call with the path it was asked (as "id") and the token it was given (as "name").
 */
public class GadgetsWebAppTest
{
	private static HttpServer cloud;

	@BeforeClass
	public static void startWebApp() throws Exception
	{
		cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cloud.createContext("/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject answer = new JSONObject().put("id", exchange.getRequestURI().getPath()).put("name", exchange.getRequestHeaders().getFirst("Authorization"));
			if (exchange.getRequestURI().getPath().endsWith("/oauth2/token"))
			{
				answer = new JSONObject().put("access_token", "access-for-" + form.replaceAll(".*refresh_token=([^&]*).*", "$1"));
			}
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		cloud.start();
		System.setProperty("cloud.services.url", "http://127.0.0.1:" + cloud.getAddress().getPort());
		System.setProperty("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[32]));
		WebAppClient.start("_gadgets");
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		WebAppClient.stop();
		System.clearProperty("cloud.services.url");
		cloud.stop(0);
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
		// The stored refresh token is exchanged for the user's access token.
		JSONObject token = new JSONObject(request("POST", "/gadgetsapi/v1/getUserToken", "zservice", "ZohoReports", "accountId", "dbid:A1", "response_type", "raw")[1]);
		assertEquals("access-for-refresh-1", token.getJSONObject("response").getString("access_token"));
		JSONObject folders = new JSONObject(request("POST", "/gadgetsapi/v1/getFilesFolders", "zservice", "ZohoReports", "accountId", "dbid:A1", "response_type", "raw")[1]);
		assertEquals(folders.toString(), "/api.dropboxapi.com/2/files/list_folder", folders.getJSONObject("response").getString("id"));
		assertEquals("Bearer access-for-refresh-1", folders.getJSONObject("response").getString("name"));
		assertEquals(1, dropbox.getMultipleDropboxAccessToken("ZohoReports", zuid).length());
		assertEquals(0, dropbox.getMultipleDropboxAccessToken("ZohoSheet", zuid).length());
		assertTrue(dropbox.deleteDropboxAccessToken("ZohoReports", zuid, "dbid:A1"));
		assertEquals(0, dropbox.getMultipleDropboxAccessToken("ZohoReports", zuid).length());
	}

	/** A Dropbox account added again is kept, and its new token is the one given back. */
	@Test
	public void dropBoxAccountAddedAgainIsKeptWithItsNewToken() throws Exception
	{
		IAMUtil.setCurrentUser(WebAppClient.admin);
		String zuid = String.valueOf(WebAppClient.admin.getZUID());
		DropboxUtils dropbox = new DropboxUtils();
		assertTrue(dropbox.addDropboxToken(new JSONObject().put("account_id", "dbid:B1").put("refresh_token", "refresh-5").put("client_id", "client").put("client_secret", "secret"), "ZohoShow", zuid, "127.0.0.1"));
		assertTrue(dropbox.addDropboxToken(new JSONObject().put("account_id", "dbid:B1").put("refresh_token", "refresh-6").put("client_id", "client").put("client_secret", "secret"), "ZohoShow", zuid, "127.0.0.1"));
		assertEquals("access-for-refresh-6", dropbox.getDropboxAccessToken("ZohoShow", zuid, "dbid:B1"));
		assertTrue(dropbox.deleteDropboxAccessToken("ZohoShow", zuid, "dbid:B1"));
	}

	/** OneDrive and SharePoint are asked with the user's stored token; without one, the drive isn't asked. */
	@Test
	public void office365DriveAndSitesAskTheCloudServiceWithTheStoredToken() throws Exception
	{
		String zuid = String.valueOf(WebAppClient.admin.getZUID());
		assertEquals("500", request("GET", "/gadgetsapi/drive", "zservice", "ZohoReports")[0]);
		new ConnectionUtil().getUserWidget("ZROP").addGoogleTokenWitAccessToken(zuid, "refresh-2", "30", "access-2", "127.0.0.1", "client", "secret");
		JSONObject root = new JSONObject(request("GET", "/gadgetsapi/drive", "zservice", "ZohoReports")[1]).getJSONObject("response");
		assertEquals("/graph.microsoft.com/v1.0/me/drive/root", root.getString("id"));
		assertEquals("Bearer access-2", root.getString("name"));
		// Files uploaded together each go under their own name; an upload without files is refused.
		JSONObject uploaded = new JSONObject(upload("/gadgetsapi/drive/folder-1/upload", "a.txt", "b.txt")[1]).getJSONObject("response");
		assertEquals("/graph.microsoft.com/v1.0/me/drive/items/folder-1/children/b.txt/content", uploaded.getString("id"));
		assertEquals("400", request("PUT", "/gadgetsapi/drive/folder-1/upload")[0]);
		new MicrosoftDatabaseAccessImpl().addMSTokens("v2", zuid, "ZohoReports", "ann@example.com", "aad-1", "common", null, "refresh-3", "access-3", "Sites.Read.All", "127.0.0.1", null);
		JSONObject site = new JSONObject(request("GET", "/gadgetsapi/sites/root", "zservice", "ZohoReports", "accountId", "aad-1")[1]);
		assertEquals(site.toString(), "Bearer access-3", site.getJSONObject("response").getString("name"));
	}

	/** The administrator's multipart PUT of files with the names given (each holding its name); the status and body of the answer. */
	private static String[] upload(String path, String... fileNames) throws Exception
	{
		String boundary = "----gadgets" + System.nanoTime();
		StringBuilder form = new StringBuilder();
		for (String fileName : fileNames)
		{
			form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(fileName).append("\r\n");
		}
		form.append("--").append(boundary).append("--\r\n");
		HttpURLConnection con = (HttpURLConnection) new URL(WebAppClient.base + path).openConnection();
		con.setRequestMethod("PUT");
		con.setRequestProperty("X-ZUID", String.valueOf(WebAppClient.admin.getZUID()));
		con.setRequestProperty("X-User-Name", "admin");
		con.setRequestProperty("X-User-Email", WebAppClient.admin.getPrimaryEmail());
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream())
		{
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		return new String[] {String.valueOf(status), new String((status < 400 ? con.getInputStream() : con.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8)};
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

	/** A new Office 365 handler takes its service's integration settings: the request's scopes, for a service address on a trusted domain, are asked in the authorize address. */
	@Test
	public void office365AuthorizeUrlAsksTheRequestedScopes() throws Exception
	{
		System.setProperty("iam.trusted.domains", "127.0.0.1");
		String[] url = new String[1];
		OnPremRequests.behindSignIn(OnPremRequests.request("GET", WebAppClient.admin.getZUID(), WebAppClient.admin.getPrimaryEmail(), "zservice", "ZohoReports", "serUrl", WebAppClient.base + "/", "authScopes", "files"), (rq, rs) -> {
			Office365OAuth handler = new Office365OAuth((HttpServletRequest) rq);
			assertTrue(handler.verifyRequiredParams());
			url[0] = handler.getOAuthAuthorizeUrl();
		});
		System.clearProperty("iam.trusted.domains");
		assertTrue(url[0], url[0].endsWith("&scope=" + URLEncoder.encode("Sites.Read.All User.Read offline_access", "UTF-8")));
	}

	/** Google Analytics is asked with the token of the user's stored Google record for its scope. */
	@Test
	public void googleAnalyticsAsksTheCloudServiceWithTheStoredRecordsToken() throws Exception
	{
		com.zoho.gadgets.server.util.google.GoogleUtils google = com.zoho.gadgets.server.util.google.GoogleUtils.getInstance(String.valueOf(WebAppClient.admin.getZUID()), "ZReports", "ann@example.com");
		google.setRemoteAddr("127.0.0.1");
		assertTrue(google.addGoogleRecord("GANALYTICS.READ", "refresh-4", "access-4", "{}"));
		JSONObject accounts = new JSONObject(request("GET", "/gadgetsapi/google/v2/analytics/accounts", "zservice", "ZReports", "fields", "accounts")[1]);
		assertEquals(accounts.toString(), "/analyticsadmin.googleapis.com/v1beta/accounts", accounts.getJSONObject("response").getString("id"));
		assertEquals("Bearer access-4", accounts.getJSONObject("response").getString("name"));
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
