package com.adventnet.zoho.db.service;

import static com.adventnet.zoho.db.service.WebAppClient.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.iam.IAMProxy;
import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The APIs and servlets whose jobs no other test follows to what they store, through the running web app behind the licence
 * filter, as its administrator. The sign-in service holds the installation's partner organisation (101, as it ships it), the
 * tests' general util answers the report API's licence and plan questions (as in ReportAPITestSupport), and a local answerer
 * stands for the cloud services: it answers with the path it was asked (as "id"), the token it was given (as "name") and the body.
 */
public class ApisAndServletsSweepWebAppTest
{
	private static Object licensed;
	private static HttpServer cloud;

	@BeforeClass
	public static void startWebApp() throws Exception
	{
		cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cloud.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = new JSONObject().put("id", exchange.getRequestURI().getPath()).put("name", exchange.getRequestHeaders().getFirst("Authorization")).put("body", body).toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		cloud.start();
		System.setProperty("cloud.services.url", "http://127.0.0.1:" + cloud.getAddress().getPort());
		System.setProperty("iam.orgs", "101:Analytics:zaop.com");
		WebAppClient.start("_sweep");
		ReportAPITestSupport.freePlan(WebAppClient.admin.getZUID());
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
		System.clearProperty("cloud.services.url");
		cloud.stop(0);
	}

	private static String body(String[] answer)
	{
		assertEquals(answer[1], "200", answer[0]);
		return answer[1].trim();
	}

	/** The report API's action on the administrator's workspace and view (JSON answers). */
	private static JSONObject api(String path, String action, String... params) throws Exception
	{
		String[] all = new String[params.length + 8];
		System.arraycopy(new String[] {"ZOHO_ACTION", action, "ZOHO_OUTPUT_FORMAT", "JSON", "ZOHO_ERROR_FORMAT", "JSON", "ZOHO_API_VERSION", "1.0"}, 0, all, 0, 8);
		System.arraycopy(params, 0, all, 8, params.length);
		return new JSONObject(body(request("POST", "/api/" + java.net.URLEncoder.encode(WebAppClient.admin.getPrimaryEmail(), "UTF-8") + path, all)));
	}

	/** The chart that the image servlet hands to the renderer is the chart's own, with its rows summed by region. */
	@Test
	public void mashupImageServletHandsTheChartsDataToTheRenderer() throws Exception
	{
		api("", "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Charts");
		api("/Charts/Orders", "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\nEast,5\n");
		JSONObject made = api("/Charts/Orders", "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", "{\"title\":\"ByRegion\",\"viewtype\":\"chart\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"Region\"},{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}]}");
		String chart = made.getJSONObject("response").getJSONObject("result").get("viewid").toString();
		List<String> exports = new ArrayList<String>();
		Logger renderer = Logger.getLogger("com.phantomjs.export.api.CustomExportUtil");
		Handler handler = new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				exports.add(record.getMessage());
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		renderer.setLevel(Level.FINE);
		renderer.addHandler(handler);
		try
		{
			assertEquals("200", request("GET", "/MashupImageServlet", "OBJID", chart, "WIDTH", "400", "HEIGHT", "300")[0]);
		}
		finally
		{
			renderer.removeHandler(handler);
		}
		assertEquals(1, exports.size());
		String content = exports.get(0);
		assertTrue(content, content.contains("\"seriesname\":\"Amount (Sum)\",\"data\":[[\"East\",15],[\"West\",20]]"));
	}

	/**
	 * The Jira plug-in's organisation is made beside the partner organisation, whose single sign-on it inherits; its admins are
	 * added to it, and an admin's address is changed.
	 */
	@Test
	public void jiraPluginPrivateServletMakesThePluginsOrganisation() throws Exception
	{
		JSONObject made = new JSONObject(body(request("POST", "/ZROPJiraPluginPrivateServlet", "ZDBACTION", "ADDORG")));
		assertEquals(made.toString(), "success", made.getString("status"));
		assertEquals(101, made.getLong("PARTNERORGID"));
		assertTrue(IAMProxy.getInstance().getOrgAPI().getOrg(101).getSamlLoginURL().endsWith("/iam/saml2/idp/1"));
		long jiraOrg = made.getLong("JIRAORGID");
		assertEquals("JiraPlugin", IAMProxy.getInstance().getOrgAPI().getOrg(jiraOrg).getDisplayName());
		JSONObject admins = new JSONObject(body(request("POST", "/ZROPJiraPluginPrivateServlet", "ZDBACTION", "ASSOCIATEADMINS", "ORGID", String.valueOf(jiraOrg), "ADDEMAILS", "ann@example.com")));
		long ann = admins.getLong("ann@example.com");
		assertEquals(jiraOrg, IAMProxy.getInstance().getUserAPI().getUser("ann@example.com").getZOID());
		assertEquals("success", new JSONObject(body(request("POST", "/ZROPJiraPluginPrivateServlet", "ZDBACTION", "UPDATEEMAIL", "ZUID", String.valueOf(ann), "NEWEMAILID", "ann@jira.example.com"))).getString("status"));
		assertEquals(ann, IAMProxy.getInstance().getUserAPI().getUser("ann@jira.example.com").getZUID().longValue());
		// The plug-in's organisation is made once: its domain is taken the second time.
		assertEquals("failure", new JSONObject(body(request("POST", "/ZROPJiraPluginPrivateServlet", "ZDBACTION", "ADDORG"))).getString("status"));
		// The integration's start without a service is answered as a failure.
		assertEquals("failure", new JSONObject(body(request("POST", "/ZROPJiraPluginPrivateServlet", "ZDBACTION", "STARTINTEG"))).getString("status"));
	}

	/** The plug-in's public servlet hands on an admins' update that only adds, and the admin joins the given organisation. */
	@Test
	public void jiraPluginPublicServletAddsAdminsWithNoneToRemove() throws Exception
	{
		long org = IAMProxy.getInstance().getOrgAPI().addPartnersOrg(101, "Plugin", "Plugin", "plugin.example.com", "op+plugin@example.com", "Plugin-pass1", "op+plugin@example.com", "plugin", false);
		String own = ZDBGeneralUtil.hostPort;
		// The plug-in's calls to the server itself go to zdb.http.port: here the test server's port.
		ZDBGeneralUtil.hostPort = WebAppClient.base.substring(WebAppClient.base.lastIndexOf(':') + 1);
		try
		{
			JSONObject admins = new JSONObject(body(request("POST", "/ZROPJiraPluginPublicServlet", "ZDBACTION", "ASSOCIATEADMINS", "ORGID", String.valueOf(org), "ADDEMAILS", "cy@example.com")));
			assertEquals(admins.toString(), "success", admins.getString("status"));
		}
		finally
		{
			ZDBGeneralUtil.hostPort = own;
		}
		assertEquals(org, IAMProxy.getInstance().getUserAPI().getUser("cy@example.com").getZOID());
	}

	/** A client portal's setting is kept and given back; the administrator's DKIM records list none before a domain is set up. */
	@Test
	public void domainAdminResourceKeepsAPortalsSetting() throws Exception
	{
		String zaid = com.adventnet.zoho.db.domain.ZRClientPortalAPI.createClientPortal("portal.example.com").getZAID();
		JSONObject updated = new JSONObject(body(request("POST", "/domainapi/admin/configvalue?zaid=" + zaid + "&configname=LOGO&configvalue=blue.png"))).getJSONObject("data");
		assertTrue(updated.getBoolean("status"));
		assertEquals("blue.png", new JSONObject(body(request("GET", "/domainapi/admin/configvalue", "zaid", zaid, "configname", "LOGO"))).getJSONObject("data").getString("configvalue"));
		JSONObject dkim = new JSONObject(body(request("GET", "/domainapi/admin/dkim", "userID", String.valueOf(WebAppClient.admin.getZUID()), "userOPT", "0"))).getJSONObject("data");
		assertEquals(WebAppClient.admin.getPrimaryEmail(), dkim.getString("emailid"));
		assertEquals(0, dkim.getJSONArray("dkim_domain_details").length());
	}

	/** Both versions of Google Ads ask the ads service, with the token of the user's stored Google record, for the resource's rows. */
	@Test
	public void googleAdsAsksTheAdsServiceWithTheStoredRecordsToken() throws Exception
	{
		com.zoho.gadgets.server.util.google.GoogleUtils google = com.zoho.gadgets.server.util.google.GoogleUtils.getInstance(String.valueOf(WebAppClient.admin.getZUID()), "ZReports", "ann@example.com");
		google.setRemoteAddr("127.0.0.1");
		assertTrue(google.addGoogleRecord("GADWORDS.ALL", "refresh-6", "access-6", "{}"));
		JSONObject v1 = new JSONObject(body(request("GET", "/gadgetsapi/google/v1/ads/list", "zservice", "ZReports", "customerId", "123", "resource", "campaign", "fields", "campaign.id", "limit", "5")));
		assertEquals(v1.toString(), "/googleads.googleapis.com/v10/customers/123/googleAds:search", v1.getJSONObject("response").getString("id"));
		assertEquals("Bearer access-6", v1.getJSONObject("response").getString("name"));
		JSONObject v2 = new JSONObject(body(request("GET", "/gadgetsapi/google/v2/ads/resources/campaign", "zservice", "ZReports", "customerId", "123", "fields", "campaign.id", "limit", "5")));
		assertEquals(v2.toString(), "Bearer access-6", v2.getJSONObject("response").getString("name"));
		assertTrue(v2.toString(), v2.getJSONObject("response").getString("body").contains("SELECT campaign.id FROM campaign"));
	}

	/** A lookup column's popup lists each value of the column it looks up once, in order, or those that begin with the searched text. */
	@Test
	public void dataSheetResourceListsALookupColumnsValues() throws Exception
	{
		long workspace = api("", "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Lookups").getJSONObject("response").getJSONObject("result").getLong("dbid");
		String[] load = {"ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA"};
		api("/Lookups/Regions", "IMPORT", concat(load, "Region,Manager\nWest,Bob\nEast,Ann\nEast,Cy\n"));
		api("/Lookups/Sales", "IMPORT", concat(load, "Region,Amount\nEast,10\n"));
		api("/Lookups/Sales", "ADDLOOKUP", "ZOHO_COLUMNNAME", "Region", "ZOHO_REFERREDTABLE", "Regions", "ZOHO_REFERREDCOLUMN", "Region", "ZOHO_IFERRORONCONVERSION", "ABORT");
		org.json.JSONArray tables = new JSONObject(body(request("GET", "/restapi/v2/clientapi/workspace/" + workspace + "/lookup"))).getJSONObject("data").getJSONArray("tableDetails");
		JSONObject sales = "Sales".equals(tables.getJSONObject(0).getString("tableName")) ? tables.getJSONObject(0) : tables.getJSONObject(1);
		String region = sales.getJSONArray("columnDetails").getJSONObject(1).get("colId").toString();
		String path = "/restapi/v2/clientapi/workspace/" + workspace + "/views/" + sales.get("tableObjId") + "/columns/" + region + "/data";
		assertEquals("[{\"data\":\"East\",\"zdbid\":\"East\"},{\"data\":\"West\",\"zdbid\":\"West\"}]", new JSONObject(body(request("GET", path))).getJSONArray("data").toString());
		assertEquals("West", new JSONObject(body(request("GET", path, "config", "{\"search\":\"W\"}"))).getJSONArray("data").getJSONObject(0).getString("data"));
	}

	/**
	 * The lookup resource adds a lookup between two tables by their ids and edits it (as a new relation); the mobile app's copy of
	 * the workspace holds its tables, their columns of the same name, and the lookup; the lookup is deleted by its owner alone.
	 */
	@Test
	public void lookupResourceKeepsALookupThatTheMobAppsCopyOfTheWorkspaceHolds() throws Exception
	{
		long workspace = api("", "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Branches").getJSONObject("response").getJSONObject("result").getLong("dbid");
		String[] load = {"ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA"};
		api("/Branches/Regions", "IMPORT", concat(load, "Region,Manager\nEast,Ann\n"));
		api("/Branches/Sales", "IMPORT", concat(load, "Region,Amount\nEast,10\n"));
		String lookups = "/restapi/v2/clientapi/workspace/" + workspace + "/lookup";
		org.json.JSONArray tables = new JSONObject(body(request("GET", lookups))).getJSONObject("data").getJSONArray("tableDetails");
		JSONObject sales = "Sales".equals(tables.getJSONObject(0).getString("tableName")) ? tables.getJSONObject(0) : tables.getJSONObject(1);
		JSONObject regions = sales == tables.getJSONObject(0) ? tables.getJSONObject(1) : tables.getJSONObject(0);
		String link = "{\"parentTableId\":" + regions.get("tableId") + ",\"parentColId\":" + regions.getJSONArray("columnDetails").getJSONObject(1).get("colId") + ",\"childTableId\":" + sales.get("tableId") + ",\"childColId\":" + sales.getJSONArray("columnDetails").getJSONObject(1).get("colId") + ",\"relType\":1}";
		body(request("POST", lookups, "config", link));
		JSONObject added = new JSONObject(body(request("GET", lookups))).getJSONObject("data").getJSONArray("lookupDetails").getJSONObject(0);
		assertEquals(sales.getLong("tableId"), added.getLong("childTableId"));
		assertEquals(regions.getLong("tableId"), added.getLong("parentTableId"));
		body(request("PUT", lookups + "/" + added.get("relId"), "config", link));
		long edited = new JSONObject(body(request("GET", lookups))).getJSONObject("data").getJSONArray("lookupDetails").getJSONObject(0).getLong("relId");
		JSONObject copied = new JSONObject(body(request("POST", "/restapi/internal/v1/mobapp/sample/workspace/" + workspace, "config", "{\"newWorkspaceName\":\"Branches Copy\"}"))).getJSONObject("data");
		JSONObject copy = new JSONObject(body(request("GET", "/restapi/v2/clientapi/workspace/" + copied.getString("newWorkspaceId") + "/lookup"))).getJSONObject("data");
		assertEquals("Branches Copy", copy.getString("workspaceName"));
		assertEquals(2, copy.getJSONArray("tableDetails").length());
		assertEquals(1, copy.getJSONArray("lookupDetails").length());
		assertEquals("403", WebAppClient.requestAs(9601L, "stranger", "stranger@example.com", "DELETE", lookups + "/" + edited)[0]);
		body(request("DELETE", lookups + "/" + edited));
		assertEquals(0, new JSONObject(body(request("GET", lookups))).getJSONObject("data").getJSONArray("lookupDetails").length());
		assertEquals("400", request("DELETE", lookups + "/" + edited)[0]);
	}

	private static String[] concat(String[] first, String last)
	{
		String[] all = java.util.Arrays.copyOf(first, first.length + 1);
		all[first.length] = last;
		return all;
	}

	/** A workspace's chart, as the mobile app asks for it, comes with its rows. */
	@Test
	public void mobileBITemplateResourceGivesAChartsRows() throws Exception
	{
		long workspace = api("", "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Mobile").getJSONObject("response").getJSONObject("result").getLong("dbid");
		api("/Mobile/Orders", "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\nEast,5\n");
		JSONObject made = api("/Mobile/Orders", "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", "{\"title\":\"ByRegion\",\"viewtype\":\"chart\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"Region\"},{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}]}");
		String chart = made.getJSONObject("response").getJSONObject("result").get("viewid").toString();
		JSONObject view = new JSONObject(body(request("GET", "/mobilebiapi/templates/" + workspace + "/reports/" + chart))).getJSONObject("data").getJSONArray("viewList").getJSONObject(0);
		assertEquals("[[[\"East\"],[\"15\",\"15\"]],[[\"West\"],[\"20\",\"20\"]]]", view.getJSONObject("viewData").getJSONArray("data").toString());
	}
}
