package com.adventnet.zoho.db.restapi;

import static com.adventnet.zoho.db.service.WebAppClient.request;
import static com.adventnet.zoho.db.service.WebAppClient.requestAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.domain.ZDBFetchDMInfo;
import com.adventnet.zoho.db.domain.ZRClientPortal;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.service.WebAppClient;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.reports.global_notification.ZRGenericNotification;
import com.zoho.reports.global_notification.ZRNotificationConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST and internal APIs (JAX-RS) through the running web app behind the licence filter, as its administrator, on a
 * workspace of his with one table.
 */
public class RestApisWebAppTest
{
	private static final long GUEST = 9301L;
	private static long workspace;
	private static long view;

	@BeforeClass
	public static void startWebApp() throws Exception
	{
		// The installation's folder, with the shipped micro-services' settings (their artefacts, never fetched here).
		java.io.File home = java.nio.file.Files.createTempDirectory("zrop").toFile();
		org.apache.commons.io.FileUtils.copyFile(new java.io.File(System.getProperty("server.home"), "conf/microserviceConfig.json"), new java.io.File(home, "conf/microserviceConfig.json"));
		System.setProperty("service.startPath", home.getPath());
		WebAppClient.start("_rest");
		long[] made = WebAppClient.workspace("Sales", "Orders", "ZohoReports");
		workspace = made[0];
		view = made[1];
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		WebAppClient.stop();
	}

	/** The body's data of a successful answer. */
	private static JSONObject data(String[] answer)
	{
		assertEquals(answer[1], "200", answer[0]);
		return new JSONObject(answer[1]).getJSONObject("data");
	}

	private static String data0(String[] answer)
	{
		assertEquals(answer[1], "200", answer[0]);
		return answer[1];
	}

	/** The error name and HTTP status of a failed answer. */
	private static String error(String[] answer)
	{
		return answer[0] + " " + new JSONObject(answer[1]).getString("summary");
	}

	/** The entry of the list with the dashboard's name. */
	private static JSONObject find(JSONArray list, String name)
	{
		for (int i = 0; i < list.length(); i++)
		{
			if (name.equals(list.getJSONObject(i).getString("dashboardName")))
			{
				return list.getJSONObject(i);
			}
		}
		throw new AssertionError(name + " not in " + list);
	}

	private static String[] guest(String method, String path, String... params) throws Exception
	{
		return requestAs(GUEST, "guest", "guest@example.com", method, path, params);
	}

	@Test
	public void workspaceResourceListsTheUsersOwnWorkspaces() throws Exception
	{
		JSONObject sales = data(request("GET", "/restapi/v2/workspace")).getJSONArray("myWorkspaceList").getJSONObject(0);
		assertEquals(workspace, sales.getLong("workspaceId"));
		assertEquals("Sales", sales.getString("workspaceName"));
		assertEquals(0, data(guest("GET", "/restapi/v2/workspace")).getJSONArray("myWorkspaceList").length());
		assertEquals("400 INVALID_TYPE", error(request("GET", "/restapi/v2/workspace", "config", "{\"type\":\"AllOrg\"}")));
		assertEquals("400 INVALID_JSON_CONFIGURATION", error(request("GET", "/restapi/v2/workspace", "config", "{type")));
	}

	@Test
	public void viewResourceListsViewsAndKeepsFavourites() throws Exception
	{
		String views = "/restapi/v2/workspace/" + workspace + "/view";
		JSONObject orders = data(request("GET", views)).getJSONArray("viewList").getJSONObject(0);
		assertEquals("Orders", orders.getString("viewName"));
		assertFalse(orders.getBoolean("isFavourite"));
		assertTrue(data(request("GET", views + "/" + view + "/userpermission")).getJSONObject("permissions").getBoolean("share"));
		data(request("POST", views + "/" + view + "/favourite"));
		assertTrue(data(request("GET", views)).getJSONArray("viewList").getJSONObject(0).getBoolean("isFavourite"));
		data(request("DELETE", views + "/" + view + "/favourite"));
		assertFalse(data(request("GET", views)).getJSONArray("viewList").getJSONObject(0).getBoolean("isFavourite"));
		// A view without a snapshot answers an empty body.
		assertEquals("", data0(request("GET", views + "/" + view + "/snapshot")));
		assertTrue(error(guest("GET", views)).endsWith("NOT_PERMITTED_VIEWS"));
		assertTrue(error(guest("GET", views + "/" + view + "/userpermission")).endsWith("NOT_PERMITTED_OPERATION"));
	}

	@Test
	public void viewInfoResourceDescribesAView() throws Exception
	{
		JSONObject info = data(request("GET", "/restapi/v2/view/" + view)).getJSONObject("viewInfo");
		assertEquals("Orders", info.getString("viewName"));
		assertEquals(String.valueOf(workspace), info.getString("workspaceId"));
		assertTrue(error(guest("GET", "/restapi/v2/view/" + view)).endsWith("NOT_PERMITTED_OPERATION"));
	}

	/** Sharing to users needs the server's mail settings; a view that isn't shared can't be unshared. */
	@Test
	public void shareResourceRefusesWithoutMailAndStoresNothing() throws Exception
	{
		String share = "/restapi/v2/workspace/" + workspace + "/share";
		assertEquals("400 ZROP_MAILCONFIG_MUST_TOSHARE_USERS", error(request("POST", share, "config", "{\"emailIds\":[\"guest@example.com\"],\"viewIds\":[" + view + "],\"permissions\":{\"read\":true}}")));
		assertEquals("400 READ_PERM_SHOULD_BE_TRUE_FOR_SHARING", error(request("POST", share, "config", "{\"emailIds\":[\"guest@example.com\"],\"viewIds\":[" + view + "],\"permissions\":{\"export\":true}}")));
		assertEquals(0, data(request("GET", share)).getJSONArray("userShareInfo").length());
		assertEquals("400 VIEW_NOT_SHARED", error(request("DELETE", share, "config", "{\"emailIds\":[\"guest@example.com\"],\"viewIds\":[" + view + "]}")));
		assertTrue(error(guest("GET", share)).endsWith("NOT_PERMITTED_OPERATION"));
	}

	@Test
	public void notificationResourceListsMarksAndClears() throws Exception
	{
		long admin = WebAppClient.admin.getZUID();
		new ZRGenericNotification(workspace, GUEST, System.currentTimeMillis(), ZRNotificationConstants.GENERIC, new JSONObject().put("message", "hello"), false, null, 0L, false).push(Collections.singleton(admin), null);
		JSONObject list = data(request("GET", "/restapi/v2/notification"));
		assertEquals(1, list.getJSONObject("count").getInt("newNotifications"));
		assertEquals("hello", list.getJSONArray("notifications").getJSONObject(0).getString("message"));
		data(request("PUT", "/restapi/v2/notification"));
		JSONObject count = data(request("GET", "/restapi/v2/notification", "config", "{\"type\":\"count\"}"));
		assertEquals(0, count.getInt("newNotifications"));
		assertEquals(1, count.getInt("totalNotifications"));
		assertEquals("400 EMPTY_JSON_CONFIGURATION", error(request("DELETE", "/restapi/v2/notification")));
		data(request("DELETE", "/restapi/v2/notification", "config", "{\"notificationTypes\":[" + ZRNotificationConstants.GENERIC + "]}"));
		assertEquals(0, data(request("GET", "/restapi/v2/notification", "config", "{\"type\":\"count\"}")).getInt("totalNotifications"));
	}

	/** Without an AI connection set up, no user is given AI; a request without its emails is refused. */
	@Test
	public void genAIUserResourceNeedsTheAIConnection() throws Exception
	{
		JSONObject answer = new JSONObject(request("POST", "/restapi/v2/genai/users", "CONFIG", "{\"emailIds\":[\"guest@example.com\"]}")[1]);
		assertEquals("GENAI_NOT_SETUP", answer.getString("summary"));
		assertEquals("EMPTY_JSON_CONFIGURATION", new JSONObject(request("DELETE", "/restapi/v2/genai/users")[1]).getString("summary"));
	}

	@Test
	public void mobAppResourceListsTheSampleWorkspaces() throws Exception
	{
		System.setProperty("mobileapp.sample.info", "[{\"workspaceId\":" + workspace + "}]");
		assertEquals(workspace, new JSONObject(request("GET", "/restapi/internal/v1/mobapp/sample")[1]).getJSONArray("data").getJSONObject(0).getLong("workspaceId"));
		assertEquals("400 ATTRIBUTE_NOT_PRESENT_IN_JSON_CONFIGURATION", error(request("POST", "/restapi/internal/v1/mobapp/demo", "config", "{\"userName\":\"Ann\"}")));
	}

	@Test
	public void orgResourceGivesTheUsersOrg() throws Exception
	{
		assertEquals(ZDBServiceOrgAPI.getIfZsoIdExist(WebAppClient.admin.getZUID()).longValue(), data(request("GET", "/restapi/internal/v1/org")).getLong("orgId"));
	}

	@Test
	public void lookupResourceDescribesTheWorkspaceToItsOwnerAlone() throws Exception
	{
		JSONObject lookups = data(request("GET", "/restapi/v2/clientapi/workspace/" + workspace + "/lookup"));
		assertEquals("Orders", lookups.getJSONArray("tableDetails").getJSONObject(0).getString("tableName"));
		assertEquals(0, lookups.getJSONArray("lookupDetails").length());
		assertTrue(error(guest("GET", "/restapi/v2/clientapi/workspace/" + workspace + "/lookup")).endsWith("NOT_AUTHORIZED"));
	}

	@Test
	public void dataSheetResourceRefusesAColumnTheTableLacks() throws Exception
	{
		assertEquals("400 DATA_PARAMETER_MISMATCH", error(request("GET", "/restapi/v2/clientapi/workspace/" + workspace + "/views/" + view + "/columns/424242/data")));
	}

	/** The usage metrics chart the server's workspaces, their owners and tables, and its database; consumption needs the licence. */
	@Test
	public void metricsControllerChartsTheServersUsage() throws Exception
	{
		// The usage counts are of the on-premise services' workspaces (as the report API and the pages make them).
		WebAppClient.workspace("Stock", "Items", "zdbintegreports");
		JSONArray top = new JSONObject(request("GET", "/usagemetrics/fetchTopUsersByWorkspaceCount")[1]).getJSONObject("result").getJSONObject("data").getJSONArray("seriesData").getJSONObject(0).getJSONArray("data");
		assertEquals(1, top.getJSONArray(0).getInt(1));
		JSONArray rows = new JSONObject(request("GET", "/usagemetrics/fetchTopWorkSpacesByRows")[1]).getJSONObject("result").getJSONObject("data").getJSONArray("seriesData").getJSONObject(0).getJSONArray("data");
		assertTrue(rows.toString(), rows.getJSONArray(0).getString(0).startsWith("Stock_"));
		JSONArray tables = new JSONObject(request("GET", "/usagemetrics/fetchUnUsedTables")[1]).getJSONObject("result").getJSONObject("data").getJSONArray("seriesData").getJSONObject(0).getJSONArray("data");
		assertEquals(0, tables.getJSONArray(0).getInt(1));
		assertEquals(1, tables.getJSONArray(1).getInt(1));
		JSONObject pg = new JSONObject(request("GET", "/usagemetrics/fetchPostgresMetrics")[1]).getJSONObject("result");
		assertTrue(System.getProperty("db.url").endsWith("/" + pg.getString("name")));
		assertTrue(pg.getLong("size") > 0);
		assertEquals("failure", new JSONObject(request("GET", "/usagemetrics/getViewersConsumption")[1]).getString("status"));
	}

	@Test
	public void securityPolicyControllerAnswersKnownPoliciesAlone() throws Exception
	{
		assertFalse(new JSONObject(request("GET", "/zropapi/policy/password")[1]).getJSONObject("result").getBoolean("isEnabled"));
		assertEquals("500", request("GET", "/zropapi/policy/nosuchpolicy")[0]);
	}

	@Test
	public void unlockingNoUserThatCanBeUnlockedFails() throws Exception
	{
		assertEquals("failure", new JSONObject(request("POST", "/zropapi/policy/accLock/unlockusers", "zuids", "999999999")[1]).getString("status"));
	}

	/** The payload encryption that the security controls turn on is the sign-in service's setting, read back as on, then off. */
	@Test
	public void securityControlsTurnThePayloadEncryptionOnAndOff() throws Exception
	{
		assertEquals("success", new JSONObject(request("POST", "/zropapi/policy/secControls/add", "action", "payloadencryption", "config", "{\"operation\":\"add\"}")[1]).getString("status"));
		assertTrue(new JSONObject(request("GET", "/zropapi/policy/secControls", "action", "payloadencryption")[1]).getJSONObject("result").getBoolean("isEnabled"));
		assertEquals("success", new JSONObject(request("POST", "/zropapi/policy/secControls/add", "action", "payloadencryption", "config", "{\"operation\":\"delete\"}")[1]).getString("status"));
		assertFalse(new JSONObject(request("GET", "/zropapi/policy/secControls", "action", "payloadencryption")[1]).getJSONObject("result").getBoolean("isEnabled"));
		assertEquals("failure", new JSONObject(request("POST", "/zropapi/policy/secControls/add", "action", "payloadencryption", "config", "{\"operation\":\"bogus\"}")[1]).getString("status"));
	}

	@Test
	public void mobileAppConfigurationDescribesTheSignedInUser() throws Exception
	{
		JSONObject user = new JSONObject(request("GET", "/zropapi/config/getuserdetails")[1]).getJSONObject("user");
		assertEquals(WebAppClient.admin.getPrimaryEmail(), user.getJSONArray("emails").getJSONObject(0).getString("email"));
		assertEquals((long) WebAppClient.admin.getZUID(), user.getLong("zuid"));
		assertEquals("failure", new JSONObject(request("GET", "/zropapi/config/getOAuthDetails")[1]).getJSONObject("response").getString("status"));
	}

	@Test
	public void domainResourceGivesACaptchaAndNoPolicyOutsideAPortal() throws Exception
	{
		assertEquals(32, data(request("GET", "/domainapi/domain/captcha")).getString("digest").length());
		assertEquals("passwordPolicyNotSet", new JSONObject(request("GET", "/domainapi/domain/pwdpolicy")[1]).getString("data"));
		// A portal's user management is its admin's alone.
		assertEquals("400 NOT_PERMITTED_OPERATION", error(request("POST", "/domainapi/domain/changepwd?emailId=guest@example.com")));
	}

	/**
	 * A portal's user changes his password on the portal's domain (this server's name localhost), the passwords posted in
	 * the form, out of the address.
	 */
	@Test
	public void portalUserChangesHisPasswordPostedInTheForm() throws Exception
	{
		ZRClientPortal portal = ZRClientPortalAPI.createClientPortal("localhost");
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
				PreparedStatement domain = con.prepareStatement("INSERT INTO ZRCustomDomain (DOMAINNAME, DOMAINTYPE, CREATEDTIME, CREATEDBY, STATUS, ZAID, APIKEY, SECRETKEY) VALUES ('localhost', 0, 0, ?, TRUE, ?, ?, ?)"))
		{
			domain.setLong(1, WebAppClient.admin.getZUID());
			domain.setString(2, portal.getZAID());
			domain.setString(3, EARUtil.encrypt("portal-api-key"));
			domain.setString(4, EARUtil.encrypt(portal.getACPSecretKey()));
			domain.executeUpdate();
		}
		new ZDBFetchDMInfo("FetchingDomains").run();
		long user = Long.parseLong(ZRClientPortalAPI.addUser("pat@example.com", "Old#pass1", "Pat", "Lee", "en", portal.getZAID(), portal.getACPSecretKey()));
		String base = WebAppClient.base;
		WebAppClient.base = base.replace("127.0.0.1", "localhost");
		try
		{
			String[] answer = requestAs(user, "pat", "pat@example.com", "POST", "/domainapi/domain/u_changepwd", "password", "Old#pass1", "newpassword", "New#pass2", "repassword", "New#pass2");
			assertEquals("password change successfull.", new JSONObject(data0(answer)).getString("data"));
		}
		finally
		{
			WebAppClient.base = base;
		}
	}

	/** A client portal's settings are of a portal that exists. */
	@Test
	public void domainAdminResourceRefusesAPortalThatDoesntExist() throws Exception
	{
		String[] answer = request("GET", "/domainapi/admin/configvalue", "zaid", "424242", "configname", "LOGO");
		assertEquals(answer[1], "500", answer[0]);
		assertEquals("failure", new JSONObject(answer[1]).getString("status"));
	}

	@Test
	public void mobileBIDashboardResourceMakesRenamesAndFavoursDashboards() throws Exception
	{
		String made = request("POST", "/mobilebiapi/dashboards?dashboardName=Overview&destDbId=" + workspace + "&dashInfo=" + java.net.URLEncoder.encode("{\"viewList\":[{\"viewId\":" + view + "}]}", "UTF-8"))[1];
		long dashId = new JSONObject(made).getJSONObject("data").getLong("dashboardId");
		data(request("PUT", "/mobilebiapi/dashboards/" + dashId + "/rename?newName=Summary&newDesc=All"));
		data(request("POST", "/mobilebiapi/dashboards/" + dashId + "/favourite"));
		JSONObject dashboard = find(data(request("GET", "/mobilebiapi/dashboards")).getJSONArray("myDashboards"), "Summary");
		assertEquals(dashId, dashboard.getLong("dashboardId"));
		assertEquals("Summary", dashboard.getString("dashboardName"));
		assertTrue(dashboard.getBoolean("isFavourite"));
		assertEquals("Orders", data(request("GET", "/mobilebiapi/dashboards/" + dashId)).getJSONObject("dashboardInfo").getJSONObject("involvedViewsInfo").getJSONArray("viewList").getJSONObject(0).getString("viewName"));
		assertEquals(0, data(guest("GET", "/mobilebiapi/dashboards")).getJSONArray("myDashboards").length());
		assertEquals("500", request("POST", "/mobilebiapi/dashboards?dashboardName=Broken&destDbId=" + workspace)[0]);
	}

	/** A deleted dashboard is listed in the trash, as deleted by the user, until it is restored. */
	@Test
	public void mobileBIDashboardResourceListsAndRestoresTrashedDashboards() throws Exception
	{
		String made = request("POST", "/mobilebiapi/dashboards?dashboardName=Binned&destDbId=" + workspace + "&dashInfo=" + java.net.URLEncoder.encode("{\"viewList\":[{\"viewId\":" + view + "}]}", "UTF-8"))[1];
		long dashId = new JSONObject(made).getJSONObject("data").getLong("dashboardId");
		data(request("DELETE", "/mobilebiapi/dashboards/" + dashId));
		JSONObject trashed = find(data(request("GET", "/mobilebiapi/dashboards/trashview")).getJSONArray("dashboardList"), "Binned");
		assertEquals(dashId, trashed.getLong("dashboardId"));
		assertEquals("zrpt.share.shareddetailview.me", trashed.getString("deletedBy"));
		data(request("POST", "/mobilebiapi/dashboards/trashview/" + dashId));
		assertEquals(0, data(request("GET", "/mobilebiapi/dashboards/trashview")).getJSONArray("dashboardList").length());
		assertEquals(dashId, find(data(request("GET", "/mobilebiapi/dashboards")).getJSONArray("myDashboards"), "Binned").getLong("dashboardId"));
	}

	@Test
	public void mobileBITemplateResourceListsAWorkspacesDashboards() throws Exception
	{
		request("POST", "/mobilebiapi/dashboards?dashboardName=Board&destDbId=" + workspace + "&dashInfo=" + java.net.URLEncoder.encode("{\"viewList\":[{\"viewId\":" + view + "}]}", "UTF-8"));
		JSONObject board = find(data(request("GET", "/mobilebiapi/templates/" + workspace + "/dashboards")).getJSONArray("dashboardList"), "Board");
		assertEquals("Sales", board.getString("workspaceName"));
		assertEquals(workspace, board.getLong("workspaceId"));
		assertEquals(0, data(request("GET", "/mobilebiapi/templates/" + workspace + "/reports")).getJSONArray("viewList").length());
	}

	@Test
	public void mobileBICommonResourceKeepsTheAppConfig() throws Exception
	{
		data(request("POST", "/mobilebiapi/common/appconfig?appConfig=" + java.net.URLEncoder.encode("{\"theme\":\"dark\"}", "UTF-8")));
		assertEquals("dark", data(request("GET", "/mobilebiapi/common/appconfig")).getJSONObject("appConfig").getString("theme"));
		assertEquals(0, data(guest("GET", "/mobilebiapi/common/appconfig")).getJSONObject("appConfig").length());
	}

	@Test
	public void settingsResourceDescribesTheServer() throws Exception
	{
		assertTrue(new JSONObject(request("GET", "/zropapi/zropSettings/getWorkspaceRolesDetails")[1]).getBoolean("status"));
		assertEquals("error", new JSONObject(request("POST", "/zropapi/zropSettings/saveMailConfigDetails")[1]).getString("status"));
		assertFalse(new JSONObject(request("GET", "/zropapi/zropSettings/getAppServerAdditionalDetails")[1]).getBoolean("isRestartPending"));
		// The installation's default domain gives no support number.
		assertEquals("", new JSONObject(request("GET", "/zropapi/zropSettings/getContactSupportDetails")[1]).getJSONArray("contactSupportNumbers").getJSONObject(0).getString("number"));
	}

	/** The code studio's container calls go to the cloud service (a local answerer here, which echoes the stack asked for). */
	@Test
	public void codeStudioControllerForwardsToTheCloudService() throws Exception
	{
		com.sun.net.httpserver.HttpServer cloud = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		cloud.createContext("/container/addTestInstance", exchange -> {
			String asked = new String(exchange.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8) + "&" + exchange.getRequestURI().getQuery();
			byte[] answer = new JSONObject().put("asked", asked).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		cloud.createContext("/container/addContainerHost", exchange -> {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		cloud.start();
		try
		{
			com.zoho.sas.container.AppResources.setProperty("zapp.cloud.url", "http://127.0.0.1:" + cloud.getAddress().getPort());
			String[] answer = request("POST", "/zropapi/internal/addTestInstance", "stackID", "stack-7");
			assertEquals("200", answer[0]);
			assertTrue(answer[1], new JSONObject(answer[1]).getString("asked").contains("stackID=stack-7"));
			answer = request("POST", "/zropapi/internal/addContainerHost", "hostAddress", "10.0.0.9");
			assertEquals("500", answer[0]);
			assertEquals("Failed due to Exception", answer[1]);
		}
		finally
		{
			cloud.stop(0);
		}
	}

	@Test
	public void microServicesControllerGivesAServicesState() throws Exception
	{
		JSONObject state = new JSONObject(request("GET", "/zropapi/microservice/codestudio/status")[1]);
		assertEquals("NOT_STARTED", state.getString("currentState"));
		assertFalse(state.getBoolean("isDownloading"));
		JSONObject links = new JSONObject(request("POST", "/zropapi/microservice/codestudio/operations", "action", "getLinksForDownload")[1]);
		assertTrue(links.getString("automlPackageUrl").endsWith("/faasctl.zip"));
		assertTrue(links.getString("pcAgentUrl").endsWith("/PCAgent.zip"));
		// The artefacts placed by hand where the settings say make the download done.
		String verify = "verifyManualInstall";
		assertEquals("failure", new JSONObject(request("POST", "/zropapi/microservice/codestudio/operations", "action", verify)[1]).getString("status"));
		for (String file : new String[] {"faasctl.zip", "PCAgent.zip", "cs_lib.zip"})
		{
			new java.io.File(links.getString("copyToPath"), file).createNewFile();
		}
		assertEquals("success", new JSONObject(request("POST", "/zropapi/microservice/codestudio/operations", "action", verify)[1]).getString("status"));
		assertEquals("DOWNLOADED", new JSONObject(request("GET", "/zropapi/microservice/codestudio/status")[1]).getString("currentState"));
		assertEquals("500", request("GET", "/zropapi/microservice/nosuch/status")[0]);
		assertEquals("500", request("POST", "/zropapi/microservice/codestudio/operations", "action", "bogus")[0]);
	}
}
