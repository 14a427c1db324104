package com.adventnet.zoho.db.service;

import static com.adventnet.zoho.db.service.WebAppClient.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.zoho.gadgets.server.user.microsoft.MicrosoftDatabaseAccessImpl;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** More of the server's servlets through the running web app behind the licence filter, as its administrator, on rows the jobs make. */
public class ServletsMoreWebAppTest
{
	private static Object licensed;

	/** The tests' own general util answers the report API's licence and plan questions (as in ReportAPITestSupport). */
	@BeforeClass
	public static void startWebApp() throws Exception
	{
		WebAppClient.start("_servlets2");
		ReportAPITestSupport.freePlan(WebAppClient.admin.getZUID());
		// The gateway's rate limits count an owner's calls in Redis, shared with the other runs on this machine.
		com.adventnet.zoho.db.common.ZDBGlobalSettings.addSettings("zr.gateway.api.extend.users", "#" + WebAppClient.admin.getZUID() + ":10#");
		Field util = APIFactoryProvider.class.getDeclaredField("generalUtil");
		util.setAccessible(true);
		licensed = util.get(null);
		util.set(null, new ReportAPITestSupport.EveryActionAllowed());
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		Field util = APIFactoryProvider.class.getDeclaredField("generalUtil");
		util.setAccessible(true);
		util.set(null, licensed);
		WebAppClient.stop();
	}

	private static String body(String[] answer)
	{
		assertEquals(answer[1], "200", answer[0]);
		return answer[1].trim();
	}

	/** The report API's action on the administrator's workspace and view (JSON answers). */
	private static String api(String path, String action, String... params) throws Exception
	{
		String[] all = new String[params.length + 8];
		System.arraycopy(new String[] {"ZOHO_ACTION", action, "ZOHO_OUTPUT_FORMAT", "JSON", "ZOHO_ERROR_FORMAT", "JSON", "ZOHO_API_VERSION", "1.0"}, 0, all, 0, 8);
		System.arraycopy(params, 0, all, 8, params.length);
		return body(request("POST", "/api/" + java.net.URLEncoder.encode(WebAppClient.admin.getPrimaryEmail(), "UTF-8") + path, all));
	}

	/** A chart made by the report API over an imported table is drawn as a PNG of the asked size. */
	@Test
	public void mashupImageServletDrawsAChart() throws Exception
	{
		api("", "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Charts");
		api("/Charts/Orders", "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\nEast,5\n");
		String made = api("/Charts/Orders", "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", "{\"title\":\"ByRegion\",\"viewtype\":\"chart\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"Region\"},{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}]}");
		String chart = new JSONObject(made).getJSONObject("response").getJSONObject("result").get("viewid").toString();
		HttpURLConnection con = (HttpURLConnection) new URL(WebAppClient.base + "/MashupImageServlet?OBJID=" + chart + "&WIDTH=400&HEIGHT=300").openConnection();
		con.setRequestProperty("X-ZUID", String.valueOf(WebAppClient.admin.getZUID()));
		con.setRequestProperty("X-User-Name", "admin");
		con.setRequestProperty("X-User-Email", WebAppClient.admin.getPrimaryEmail());
		assertEquals(200, con.getResponseCode());
		assertEquals("image/png", con.getContentType());
		java.awt.image.BufferedImage image = ImageIO.read(con.getInputStream());
		assertEquals(400, image.getWidth());
		assertEquals(300, image.getHeight());
	}

	/** A column's search details are found through a table whose name the address encodes (its space as %20). */
	@Test
	public void srlServletDescribesAColumnOfATableWithASpaceInItsName() throws Exception
	{
		api("", "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Search");
		api("/Search/My%20Orders", "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\n");
		Object workspace = WebAppClient.firstValue("SELECT ID FROM ZDBDatabase WHERE NAME = 'Search'");
		JSONObject info = new JSONObject(body(request("GET", "/ZDBSRLServlet/" + workspace + "/My%20Orders/Amount/getinfo")));
		assertEquals("[10,20]", info.get("MinMax").toString());
	}

	/** The Office 365 accounts that the user signed in with are listed by the name and address that their access tokens carry. */
	@Test
	public void office365AuthenticationListsTheSignedInAccounts() throws Exception
	{
		Base64.Encoder jwt = Base64.getUrlEncoder().withoutPadding();
		String claims = new JSONObject().put("upn", "ann@example.com").put("name", "Ann").toString();
		String token = jwt.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "." + jwt.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
		new MicrosoftDatabaseAccessImpl().addNonSSOTokens(WebAppClient.admin.getZUID(), "ann@example.com", token, null, "refresh-5", "Files.Read", "files", "127.0.0.1", "ZohoReports", null, "aad-5");
		JSONArray users = new JSONObject(body(request("GET", "/gadgetsapi/authentication/email", "zservice", "ZohoReports"))).getJSONArray("users");
		assertEquals(1, users.length());
		assertEquals("ann@example.com", users.getJSONObject(0).getString("emailId"));
		assertEquals("Ann", users.getJSONObject(0).getString("displayName"));
	}

	/** JWT sign-in, once the setting shows it, is enabled for a new organisation with its secret, listed, and disabled. */
	@Test
	public void jwtHandlerEnablesListsAndDisablesAnOrganisationsSignIn() throws Exception
	{
		System.setProperty("show.jwt.config.tab", "true");
		try
		{
			JSONObject enabled = new JSONObject(body(request("POST", "/ZROPJwtHandler", "CONFIG_ACTION", "enable", "jwt_display_name", "Partner", "jwt_login_url", "https://idp.example.com/jwt", "jwt_algorithm", "HS256", "jwt_hsa_secret_key", "secret-of-32-bytes-for-hs256-key!")));
			assertEquals(enabled.toString(), "success", enabled.getString("status"));
			String org = enabled.get("orgid").toString();
			JSONArray orgs = new JSONObject(body(request("POST", "/ZROPJwtHandler", "CONFIG_ACTION", "listJWTOrgs"))).getJSONObject("response").getJSONArray("orgList");
			assertEquals(1, orgs.length());
			assertEquals("https://idp.example.com/jwt", orgs.getJSONObject(0).getString("loginUrl"));
			assertEquals("Missing jwt_orgIdList", new JSONObject(body(request("POST", "/ZROPJwtHandler", "CONFIG_ACTION", "disable"))).getString("message"));
			assertEquals("success", new JSONObject(body(request("POST", "/ZROPJwtHandler", "CONFIG_ACTION", "disable", "jwt_orgIdList", org))).getString("status"));
			assertEquals(0, new JSONObject(body(request("POST", "/ZROPJwtHandler", "CONFIG_ACTION", "listJWTOrgs"))).getJSONObject("response").getInt("orgCount"));
		}
		finally
		{
			System.clearProperty("show.jwt.config.tab");
		}
	}

	/** The store's notice of a changed pay period is kept on the user's plan, with the next bill's date as the bills show it. */
	@Test
	public void paymentServletKeepsAChangedPayPeriod() throws Exception
	{
		String zuid = String.valueOf(WebAppClient.admin.getZUID());
		assertTrue(body(request("POST", "/PaymentServlet?CHANGEMODE=1&ZP_RS_MODE=changepaymode&ZP_RS_RESULT=0&ZP_RS_PAYPERIOD=YEARLY&ZP_RS_STARTDATE=2027-01-31&ZP_RS_ZUID=" + zuid)).startsWith("RESULT=SUCCESS"));
		assertEquals("YEARLY|31 Jan 2027", WebAppClient.firstValue("SELECT SUBSCRIPTION || '|' || NEXTBILLDATE FROM ZDBUserPlan WHERE USER_ZUID = " + zuid));
	}
}
