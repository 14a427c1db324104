package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.admin;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.apiAs;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorService;

import com.sun.net.httpserver.HttpServer;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The client API (/clientapi), the export servlet (/exportfiles) and the report API's administration and connector actions, as the web app joins them, as the owner and as another user (Bob). */
public class ReportAPIAdminClientTest
{
	private static final long BOB = 9802;
	/** The requests that the projects service and the sign-in server (one host of the test) were asked. */
	private static final List<String> projectsAsked = new ArrayList<>();
	private static HttpServer projects;

	@BeforeClass
	public static void start() throws Exception
	{
		// The projects service and the sign-in server's tokens, on this machine: the token's name is made from the request, and the
		// portal "QA Portal" (77) holds the projects Alpha (11) and Beta (12). Its address is read once, so it is set before the web app starts.
		projects = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		projects.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			projectsAsked.add(ex.getRequestMethod() + " " + path + " " + body);
			String answer = path.endsWith("/internal/token") ? "{\"refresh_token\":\"r-" + body.replaceAll(".*zuid=(\\d+).*", "$1") + "\"}"
					: path.endsWith("/oauth/v2/token") ? "{\"access_token\":\"a-" + body.replaceAll(".*refresh_token=([^&]*).*", "$1") + "\"}"
					: path.equals("/restapi/portals/") ? "{\"portals\":[{\"name\":\"QA Portal\",\"id_string\":\"77\"}]}"
					: path.equals("/restapi/portal/77/projects/") && ex.getRequestMethod().equals("GET") ? "{\"projects\":[{\"name\":\"Alpha\",\"id_string\":\"11\"},{\"name\":\"Beta\",\"id_string\":\"12\"}]}" : "{}";
			if (!("Zoho-oauthtoken a-r-" + admin.getZUID()).equals(ex.getRequestHeaders().getFirst("Authorization")) && path.startsWith("/restapi/"))
			{
				answer = "{\"error\":\"unauthorized\"}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(answer.contains("error") ? 401 : 200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		projects.start();
		ZDBGlobalSettings.addSettings("connector.zp.api.url", "http://127.0.0.1:" + projects.getAddress().getPort());
		ZDBGlobalSettings.addSettings("accounts.server.url", "http://127.0.0.1:" + projects.getAddress().getPort());
		ReportAPITestSupport.start();
		ReportAPITestSupport.freePlan(BOB);
		// The gateway's per-owner rate limits are counted in Redis, shared with other runs on this machine.
		ZDBGlobalSettings.addSettings("zr.gateway.api.extend.users", "#" + admin.getZUID() + ":10#");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		projects.stop(0);
		ReportAPITestSupport.stop();
	}

	private static String[] asAdmin(String path, String... params) throws Exception
	{
		return apiAs(admin.getZUID(), "admin", admin.getPrimaryEmail(), path, "-", params);
	}

	private static String[] asBob(String path, String action, String... params) throws Exception
	{
		return apiAs(BOB, "Bob", "bob@example.com", path, action, params);
	}

	/** A new workspace of the administrator with a table Orders of two rows; its id. */
	private static long workspace(String ws) throws Exception
	{
		String[] made = api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		assertEquals(made[1], "200", made[0]);
		assertEquals("200", api(path(ws, "Orders"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true",
				"ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\n")[0]);
		return new JSONObject(made[1]).getJSONObject("response").getJSONObject("result").getLong("dbid");
	}

	@Test
	public void clientApiWorkspaceDetails() throws Exception
	{
		String ws = "Client " + System.nanoTime();
		long dbId = workspace(ws);
		String stored = rows("SELECT ZSOID FROM ZDBDatabase WHERE ID = " + dbId).get(0).get(0);
		JSONObject info = new JSONObject(asAdmin("/clientapi/SHAREDDBINFO", "ZOHO_DBIDS", String.valueOf(dbId))[1]).getJSONObject("data").getJSONObject(String.valueOf(dbId));
		assertEquals(stored, info.getString("zsoId"));
		assertEquals(admin.getPrimaryEmail(), info.getString("sharedBy"));
		JSONObject details = new JSONObject(asAdmin("/clientapi/DBDETAILS", "ZOHO_DBIDS", String.valueOf(dbId))[1]).getJSONObject("data").getJSONObject(String.valueOf(dbId));
		assertFalse(details.getBoolean("isPublic"));
		assertEquals(0, details.getInt("sharedUsers"));
		String mine = asAdmin("/clientapi/MYDBLIST")[1];
		assertTrue(mine, mine.contains("\"" + ws + "\""));
		// the search finds the workspace's table by a part of its name
		String found = asAdmin("/searchapi", "ZOHO_SEARCH", "VIEWINDB", "ZOHO_KEYWORD", "rder", "ZOHO_DBID", String.valueOf(dbId))[1];
		assertEquals(found, "Orders", new JSONObject(found).getJSONObject("data").getJSONArray("values").getJSONArray(0).getString(0));
		// the alert events asked for neither an alert nor a view: none
		String[] events = asAdmin("/clientapi/db/" + dbId + "/FETCHALERTEVENTS");
		assertEquals(events[1], "[]", new JSONObject(events[1]).getJSONObject("data").getJSONArray("alertevents").toString());
		// Bob neither owns the workspace nor has any of it shared to him.
		String[] refused = asBob("/clientapi/DBDETAILS", "-", "ZOHO_DBIDS", String.valueOf(dbId));
		assertTrue(refused[1], refused[1].contains("NOT_PERMITTED_OPERATION"));
		refused = asBob("/clientapi/db/" + dbId + "/VIEWLIST", "-");
		assertEquals("NOT_PERMITTED_COMMON", new JSONObject(refused[1]).getJSONObject("data").getString("errorName"));
	}

	@Test
	public void exportServletRefusals() throws Exception
	{
		long dbId = workspace("Export " + System.nanoTime());
		String objId = rows("SELECT ID FROM ZDBDBObject WHERE DBID = " + dbId + " AND NAME = 'Orders'").get(0).get(0);
		String[] bob = asBob("/exportfiles/Orders.csv", "-", "OBJID", objId, "EXPORTTYPE", "CSV", "OUTFILE", "Orders");
		assertTrue(bob[1], bob[1].contains("\"code\":2807"));
		String[] noView = asAdmin("/exportfiles/Orders.csv", "EXPORTTYPE", "CSV", "OUTFILE", "Orders");
		assertTrue(noView[1], noView[1].contains("\"code\":7014"));
	}

	@Test
	public void administration() throws Exception
	{
		String[] notAdmin = asBob(path(null, null), "REDISDATAFETCH", "KEY", "x");
		assertTrue(notAdmin[1], notAdmin[1].contains("NOT_ZDB_ADMIN_USER"));
		ZDBGlobalSettings.addSettings("zdb.admin.users", admin.getPrimaryEmail());
		String key = "rapi10c" + System.nanoTime();
		RedisAPI.set(RedisConstants.GENERAL, key, "stored");
		assertEquals("stored", new JSONObject(api(path(null, null), "REDISDATAFETCH", "KEY", key)[1]).getString("value"));
		assertTrue(api(path(null, null), "REDISDATAFETCH", "KEY", key, "NAMESPACE", "NOSUCH")[1].contains("\"code\":7015"));
		assertTrue(api(path(null, null), "REDISDATADELETE", "DATE", "2020-01-02")[1].contains("2020-01-02"));
		assertTrue(RedisAPI.smembers(RedisConstants.STATS, RedisConstants.DELETEDATE).contains("2020-01-02"));
		assertTrue(api(path(null, null), "REDISDATADELETE", "DATE", "02-01-2020")[1].startsWith("Invalid date"));

		String ws = "QA " + System.nanoTime();
		long dbId = workspace(ws);
		// A query in every schema of the clusters: this database, registered as a cluster's one schema.
		String url = System.getProperty("db.url");
		rows("INSERT INTO SASDBCluster (IPADDRESS) VALUES ('" + url.replaceAll(".*//([^/]*)/.*", "$1") + "') RETURNING ID");
		rows("INSERT INTO SASUserSchema (CLUSTERID, SCHEMANAME, USERNAME, PASSWORD) SELECT ID, '" + url.substring(url.lastIndexOf('/') + 1) + "', '"
				+ System.getProperty("db.user") + "', '" + System.getProperty("db.password") + "' FROM SASDBCluster RETURNING ID");
		assertTrue(api(path(null, null), "ADMINSASQUERYAPI", "QUERY", "SELECT NAME FROM ZDBDatabase WHERE ID = " + dbId)[1].contains("\"name\"\n\"" + ws + "\""));
		assertTrue(asBob(path(null, null), "ADMINSASQUERYAPI", "QUERY", "SELECT 1")[1].contains("NOT_ZDB_ADMIN_USER"));
		// The workspace's mail schedules run now, for its owner alone (it has none).
		assertTrue(api(path(ws, null), "SCHMAILTEST")[1].contains("<td>Instance Id</td><td>Schedule Name</td><td>Status</td><td>Error Message</td><td>File Name</td></tr></table>"));
		assertTrue(api(path("NoSuchWorkspace", null), "SCHMAILTEST")[1].contains("DB_NOT_PRESENT"));
		assertEquals("false", result(api(path(ws, null), "ISADMINTAKEOVERENABLED", "DBID", String.valueOf(dbId))).getString("message"));
		ZDBGlobalSettings.addSettings("zdb.ear.key", java.util.Base64.getEncoder().encodeToString(new byte[16]));
		String copyKey = result(api(path(ws, null), "GETCOPYDBKEY")).getString("copydbkey");
		// A take-over needs the workspace's copy key, and a new owner without a workspace of that name.
		assertTrue(api(path(ws, null), "ADMINTAKEOVER", "ZOHO_COPY_DB_KEY", copyKey + "0")[1].contains("\"code\":8119"));
		assertTrue(api(path(ws, null), "ADMINTAKEOVER", "ZOHO_COPY_DB_KEY", copyKey)[1].contains("\"code\":2714"));
		// The QA user info counts the administrator's live workspaces.
		String live = rows("SELECT COUNT(*) FROM ZDBDatabase WHERE STATUS = 1 AND OWNER_ZUID = " + admin.getZUID()).get(0).get(0);
		assertTrue(api(path(null, null), "USERINFOQA")[1].contains("<databases>" + live + "</databases>"));
		assertTrue(api(path(ws, "NoSuchTable"), "DELETEQAVIEW")[1].contains("\"code\":2603"));
		assertEquals("200", api(path(ws, "Orders"), "DELETEQAVIEW")[0]);
		assertEquals(List.of(List.of("Orders", "0")), rows("SELECT NAME, STATUS FROM ZDBDBObject WHERE DBID = " + dbId));
		assertEquals("Successfully Deleted the DB: " + ws, api(path(ws, null), "DELETEQADB")[1]);
		assertEquals("0", rows("SELECT STATUS FROM ZDBDatabase WHERE ID = " + dbId).get(0).get(0));
	}

	@Test
	public void connectors() throws Exception
	{
		String ws = "Conn " + System.nanoTime();
		long dbId = workspace(ws);
		String db = String.valueOf(dbId), id = String.valueOf(dbId + 7000);
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password"));
				PreparedStatement st = con.prepareStatement("INSERT INTO ConnectorDBInfo (CONNDBINFOID, DBID, STATUS, TIMEZONE, SCHTIME, FAILURECOUNT, LASTFETCHTIME, CLEANUPMONTHS, CONNECTORNAME, DELETESTATUS, LASTSUCCESSFULTIME, ZUID, SYNCNOWCOUNT, SERVICENAME) VALUES (?, ?, 1, 'UTC', '3', 0, 0, 0, 'CRM', 0, 0, ?, 0, ?)"))
		{
			st.setLong(1, dbId + 7000);
			st.setLong(2, dbId);
			st.setLong(3, admin.getZUID());
			st.setString(4, ConnectorService.ZOHOCRM.getService());
			st.executeUpdate();
			con.createStatement().executeUpdate("INSERT INTO ConnectorModuleInfo (CONNMODINFOID, CONNDBINFOID, MODULEIDENTIFIER, STATUS) VALUES (" + id + ", " + id + ", 'Leads', 0)");
		}
		String path = path(ws, null);
		// The template API lists the workspace's connectors.
		JSONObject listed = new JSONObject(asAdmin("/ZDBTemplateAPIServlet", "ZDBACTION", "GETCONNECTORINFO", "DBID", db)[1]).getJSONObject("data").getJSONArray("CONNECTORS").getJSONObject(0);
		assertEquals(dbId + 7000, listed.getLong("CONNDBINFOID"));
		assertEquals(ConnectorService.ZOHOCRM.getService(), listed.getString("SERVICENAME"));
		// The service's notice that a module's initial fetch is done.
		assertEquals("200", api("/integapi", "CRMNOTIFY", "DBID", db, "CONNMODINFOID", id, "MODE", "INITIAL")[0]);
		assertEquals(String.valueOf(ConnectorConstants.CONN_MOD_INITIAL_SUCCESS), rows("SELECT STATUS FROM ConnectorModuleInfo WHERE CONNMODINFOID = " + id).get(0).get(0));
		assertEquals("200", api("/integapi", "RECRUITSYNCNOTIFY", "DBID", db, "MODINFOID", id, "status", "failure")[0]);
		assertEquals("400", rows("SELECT STATUS FROM ConnectorModuleInfo WHERE CONNMODINFOID = " + id).get(0).get(0));
		assertEquals("3", result(api(path, "GETCONNECTORCONFIG", "SERVICE", "ZohoCRM", "CONNDBINFOID", id, "DBID", db)).getString("scheduletime"));
		// Its settings change while no fetch runs.
		assertEquals("Configuration updated successfully", result(api(path, "UPDATECONNECTORCONFIG", "SERVICE", "ZohoCRM", "CONNDBINFOID", id, "DBID", db, "SCHTIME", "6_HOURS")).getString("message"));
		assertEquals("6_HOURS", result(api(path, "GETCONNECTORCONFIG", "SERVICE", "ZohoCRM", "CONNDBINFOID", id, "DBID", db)).getString("scheduletime"));
		assertTrue(api(path, "GETCONNECTORCONFIG", "SERVICE", "NoSuchService", "CONNDBINFOID", id, "DBID", db)[1].contains("\"code\":24010"));
		assertTrue(api(path, "DELETECONNECTOR", "SERVICE", "ZohoCRM", "CONNDBINFOID", id, "DBID", "-5")[1].contains("\"code\":24023"));
		assertEquals("false", api(path, "ISSYNCALLOWED", "ZOHO_SERVICE", "msp")[1].trim());
		assertEquals("true", api(path, "ISSYNCALLOWED", "ZOHO_SERVICE", "crm")[1].trim());

		assertEquals("200", api(path, "CONNECTORSYNCNOW", "SERVICE", "ZohoCRM", "CONNDBINFOID", id)[0]);
		assertEquals("200", api(path, "CONNECTORRETRYNOW", "SERVICE", "ZohoCRM", "CONNDBINFOID", id, "DBID", db)[0]);
		assertEquals(List.of(List.of("0", "1")), rows("SELECT STATUS, SYNCNOWCOUNT FROM ConnectorDBInfo WHERE CONNDBINFOID = " + id));
		// Its settings can't change while the re-initial fetch runs.
		assertTrue(api(path, "UPDATECONNECTORCONFIG", "SERVICE", "ZohoCRM", "CONNDBINFOID", id, "DBID", db)[1].contains("\"code\":24001"));
		assertEquals("200", api(path, "DELETECONNECTOR", "SERVICE", "ZohoCRM", "CONNDBINFOID", id, "DBID", db)[0]);
		assertEquals("1", rows("SELECT DELETESTATUS FROM ConnectorDBInfo WHERE CONNDBINFOID = " + id).get(0).get(0));
		// The People service's notice of changed data syncs its connector now.
		String people = String.valueOf(dbId + 8000);
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password")))
		{
			con.createStatement().executeUpdate("INSERT INTO ConnectorDBInfo (CONNDBINFOID, DBID, STATUS, TIMEZONE, SCHTIME, FAILURECOUNT, LASTFETCHTIME, CLEANUPMONTHS, CONNECTORNAME, DELETESTATUS, LASTSUCCESSFULTIME, ZUID, SYNCNOWCOUNT, SERVICENAME) VALUES (" + people + ", " + dbId + ", 1, 'UTC', '3', 0, 0, 0, 'People', 0, 0, " + admin.getZUID() + ", 0, '" + ConnectorService.ZOHOPEOPLE.getService() + "')");
			con.createStatement().executeUpdate("INSERT INTO ZRZPeopleConnInfo (CONNDBINFOID, ORGID, ORGNAME, REFRESHTOKEN) VALUES (" + people + ", '1', 'Org', 'token')");
		}
		assertEquals("success", api("/integapi", "ZPEOPLENOTIFY", "CONNECTORDBINFOID", people)[1]);
		assertEquals("1", rows("SELECT SYNCNOWCOUNT FROM ConnectorDBInfo WHERE CONNDBINFOID = " + people).get(0).get(0));
		// So does the projects service's, for a connector of a portal; a connector that doesn't exist is answered as deleted.
		String projectsConn = String.valueOf(dbId + 9000);
		rows("INSERT INTO ConnectorDBInfo (CONNDBINFOID, DBID, STATUS, TIMEZONE, SCHTIME, FAILURECOUNT, LASTFETCHTIME, CLEANUPMONTHS, CONNECTORNAME, DELETESTATUS, LASTSUCCESSFULTIME, ZUID, SYNCNOWCOUNT, SERVICENAME) VALUES ("
				+ projectsConn + ", " + dbId + ", 1, 'UTC', '3', 0, 0, 0, 'Projects', 0, 0, " + admin.getZUID() + ", 0, '" + ConnectorService.ZP.getService() + "') RETURNING DBID");
		rows("INSERT INTO ZRZProjectsConnInfo (CONNDBINFOID, PORTALID, REFRESHTOKEN) VALUES (" + projectsConn + ", '77', 'token') RETURNING PORTALID");
		assertEquals("success", api("/integapi", "ZPROJECTSNOTIFY", "CONNECTORDBINFOID", projectsConn)[1]);
		assertEquals("1", rows("SELECT SYNCNOWCOUNT FROM ConnectorDBInfo WHERE CONNDBINFOID = " + projectsConn).get(0).get(0));
		assertTrue(api("/integapi", "ZPROJECTSNOTIFY", "CONNECTORDBINFOID", "-1")[1].contains("\"code\":24028"));
		// The books service's notices of a module's new data file and of a file of deleted records; the campaigns service's of a module's data.
		assertEquals("200", api("/integapi", "INITIALBOOKSNOTIFY", "DBID", db, "file_id", "41", "CONNDBINFOID", id, "CONNMODINFOID", id, "MODE", "INITIAL")[0]);
		assertEquals("200", api("/integapi", "INITIALBOOKSNOTIFY", "DBID", db, "file_id", "42", "CONNDBINFOID", id, "CONNMODINFOID", id, "MODE", "INITIAL")[0]);
		assertEquals(List.of(List.of("42")), rows("SELECT FILEID FROM ZRZBooksModConnInfo WHERE CONNMODINFOID = " + id));
		assertEquals(String.valueOf(ConnectorConstants.CONN_MOD_INITIAL_SUCCESS), rows("SELECT STATUS FROM ConnectorModuleInfo WHERE CONNMODINFOID = " + id).get(0).get(0));
		assertEquals("200", api("/integapi", "INITIALBOOKSNOTIFY", "DBID", db, "file_id", "43", "CONNDBINFOID", id, "MODE", "DELETE")[0]);
		assertEquals(List.of(List.of("43")), rows("SELECT FILEID FROM ZRZBooksDelFileInfo WHERE CONNDBINFOID = " + id));
		assertEquals("200", api("/integapi", "INITIALZCAMPAIGNSNOTIFY", "MODINFOID", id, "message", "Request_Processed_Successfully", "id", "51")[0]);
		assertEquals(List.of(List.of("51", "200")), rows("SELECT z.DFSID, m.STATUS FROM ZCampaignsModInfo z JOIN ConnectorModuleInfo m ON m.CONNMODINFOID = z.CONNMODINFOID WHERE z.CONNMODINFOID = " + id));
		assertEquals("200", api("/integapi", "INITIALZCAMPAIGNSNOTIFY", "MODINFOID", id, "message", "Request_Processing_failed")[0]);
		assertEquals("150", rows("SELECT STATUS FROM ConnectorModuleInfo WHERE CONNMODINFOID = " + id).get(0).get(0));
		assertEquals(0, result(api(path, "GETCONNECTORDASHBOARDS")).getJSONArray("dashboards").length());
		// A table of the workspace's own has no cloud database connection to change.
		assertTrue(api(path(ws, "Orders"), "UPDATECLOUDDBCONNECTION")[1].contains("missing_param"));
		assertTrue(api(path(ws, "Orders"), "UPDATECLOUDDBCONNECTION", "ZOHO_CONNECTION_INFO", "{\"HOST\":\"127.0.0.1\"}")[1].contains("dbid_notmatched"));

		String[] posted = api("/integapi", "SENDSERVICENOTIFICATION", "MESSAGE", "{\"message\":{\"title\":\"Maintenance " + id + "\"}}", "MUSTREAD", "true", "MUSTREADTIMEPERIOD", "3#HOURS",
				"FORALL", "false", "FOROWNEDORG", "false", "FORTRAILUSERS", "false", "EMAILIDLIST", "bob@example.com", "SCHEDULED", "false");
		assertTrue(posted[1], posted[1].contains("ANNOUNCEMENT POSTED SUCCESSFULLY"));
		// Sent at once to Bob alone, read first for three hours.
		assertEquals(List.of(List.of("10800000", "t", "f", "bob@example.com")), rows("SELECT MUSTREADTIME, ENABLED, FORALL, EMAILIDS FROM ZRAnnouncement WHERE MESSAGE LIKE '%Maintenance " + id + "%'"));
	}

	@Test
	public void theCrmPlanIsTakenAndLeftThroughTheIntegrationAddressAlone() throws Exception
	{
		String plan = "SELECT p.PLAN_DISPLAY_NAME FROM ZDBUserPlan u JOIN ZDBPlan p ON p.PLANID = u.PLANID WHERE u.USER_ZUID = " + admin.getZUID();
		assertTrue(api(path(null, null), "CRMULACTION", "SUBSCRIBE", "true")[1].contains("not_authorized"));
		assertTrue(api("/integapi", "CRMULACTION")[1].contains("missing_param"));
		assertEquals("success", result(api("/integapi", "CRMULACTION", "SUBSCRIBE", "true")).getString("message"));
		assertEquals("CRM Ultimate", rows(plan).get(0).get(0));
		// with one of each connector add-on of the paid plans
		assertEquals("6", rows("SELECT COUNT(*) FROM ZDBUserAddOns WHERE USER_ZUID = " + admin.getZUID()).get(0).get(0));
		assertEquals("CRM Ultimate", result(api(path(null, null), "GETINTEGINFO", "ORGID", "1", "SERVICE", "ZohoCRM")).getString("PLANNAME"));
		assertTrue(api(path(null, null), "GETINTEGINFO", "ORGID", "1", "SERVICE", "NoSuchService")[1].contains("\"code\":24010"));
		// leaving it is confirmed first
		assertEquals("confirm", result(api("/integapi", "CRMULACTION", "SUBSCRIBE", "false")).getString("message"));
		assertEquals("CRM Ultimate", rows(plan).get(0).get(0));
		assertEquals("success", result(api("/integapi", "CRMULACTION", "SUBSCRIBE", "false", "CONFIRM", "true")).getString("message"));
		assertEquals("Free", rows(plan).get(0).get(0));
	}

	@Test
	public void theProjectsQaActionsWorkOnThePortalWithTheAdministratorsStoredToken() throws Exception
	{
		assertEquals("11,12", api(path(null, null), "GETPROJECTIDSQA", "PORTALID", "77", "PROJECTNAMES", "Alpha,Beta")[1]);
		assertTrue(api(path(null, null), "GETPROJECTIDSQA", "PORTALID", "77", "PROJECTNAMES", "Gamma")[1].contains("\"code\":7000"));
		// the portal keeps the named projects alone
		assertEquals("Success", api(path(null, null), "ZPPRESETUPQA", "PORTALID", "77", "PROJECTSTODELEXCEPT", "Alpha", "ZOHO_PROJECTS_DOMAIN", "0")[1]);
		assertTrue(projectsAsked.contains("DELETE /restapi/portal/77/projects/12/ "));
		assertFalse(projectsAsked.contains("DELETE /restapi/portal/77/projects/11/ "));
		// a step's calls are made on the portal found by its name
		File step = new File(AppResources.getProperty("service.startPath"), "qa/zprojects/addGamma.json");
		step.getParentFile().mkdirs();
		Files.writeString(step.toPath(), "[{\"method\":\"POST\",\"path\":\"projects/\",\"params\":{\"name\":\"Gamma\"}}]");
		assertEquals("200", api(path(null, null), "ZPDATAUPDATEQA", "PORTALNAME", "QA Portal", "STEPID", "addGamma", "DOMAIN", "0")[0]);
		assertTrue(projectsAsked.contains("POST /restapi/portal/77/projects/ name=Gamma"));
		assertTrue(api(path(null, null), "ZPDATAUPDATEQA", "PORTALNAME", "No Portal", "STEPID", "addGamma", "DOMAIN", "0")[1].contains("\"code\":7000"));
		// the administrator's token for the projects service was issued once and stored
		assertEquals(List.of(List.of("ZohoProjects", "r-" + admin.getZUID())), rows("SELECT SERVICENAME, REFRESHTOKEN FROM ZROAuthRefreshTokens WHERE ZUID = " + admin.getZUID()));
		assertEquals(1, projectsAsked.stream().filter(a -> a.contains("/internal/token")).count());
	}

	@Test
	public void theHelpDeskQaPreSyncMakesItsCallsOnTheAccountInOrder() throws Exception
	{
		List<String> calls = new ArrayList<>();
		HttpServer account = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		account.createContext("/", ex -> {
			calls.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Authorization"));
			ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, -1);
			ex.close();
		});
		account.start();
		try
		{
			ZDBGlobalSettings.addSettings("qa.zendesk.url", "http://127.0.0.1:" + account.getAddress().getPort());
			ZDBGlobalSettings.addSettings("qa.zendesk.authorization", "Basic qa");
			File ops = new File(AppResources.getProperty("service.startPath"), "qa/zendesk/presync.json");
			ops.getParentFile().mkdirs();
			Files.writeString(ops.toPath(), "[{\"method\":\"DELETE\",\"path\":\"/api/v2/tickets/1.json\"},{\"method\":\"POST\",\"path\":\"/api/v2/tickets.json\",\"params\":{\"subject\":\"QA\"}}]");
			assertEquals("Success", api(path(null, null), "ZENDESKPRESYNCQA")[1].trim());
			assertEquals(List.of("DELETE /api/v2/tickets/1.json Basic qa", "POST /api/v2/tickets.json Basic qa"), calls);
			// a call the account refuses stops the run
			Files.writeString(ops.toPath(), "[{\"method\":\"GET\",\"path\":\"/missing\"},{\"method\":\"GET\",\"path\":\"/after\"}]");
			assertFalse(api(path(null, null), "ZENDESKPRESYNCQA")[1].contains("Success"));
			assertEquals("GET /missing Basic qa", calls.get(calls.size() - 1));
		}
		finally
		{
			account.stop(0);
		}
	}

	private static JSONObject result(String[] answer)
	{
		assertEquals(answer[1], "200", answer[0]);
		return new JSONObject(answer[1]).getJSONObject("response").getJSONObject("result");
	}
}
