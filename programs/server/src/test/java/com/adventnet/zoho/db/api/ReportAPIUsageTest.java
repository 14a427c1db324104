package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The installation's usage counts as the account actions answer them, the view lists once the workspace resource limits are on,
 * and the process list that query monitoring reads, through the web app as web.xml joins it (behind the licence).
 */
public class ReportAPIUsageTest
{
	private static long nextUser = 76000000L + System.currentTimeMillis() / 1000 % 100000 * 10;

	@BeforeClass
	public static void up() throws Exception
	{
		start();
	}

	@AfterClass
	public static void down() throws Exception
	{
		ZDBGlobalSettings.addSettings("db.resource.limit.feature", "false");
		stop();
	}

	private static String email(long zuid)
	{
		return "u" + zuid + "@zaop.com";
	}

	private static String[] call(long zuid, String workspace, String view, String action, String... params) throws Exception
	{
		String path = "/api/" + URLEncoder.encode(email(zuid), "UTF-8") + (workspace == null ? "" : "/" + workspace) + (view == null ? "" : "/" + view);
		return apiAs(zuid, "u" + zuid, email(zuid), path, action, params);
	}

	private static JSONObject result(String[] answer)
	{
		return new JSONObject(answer[1]).getJSONObject("response").getJSONObject("result");
	}

	/** A user of the run owning "Sales" with the table "Orders" (two rows imported, one added) and the chart "Chart": the user's id. */
	private static long owner() throws Exception
	{
		long u = nextUser++;
		freePlan(u);
		call(u, null, null, "CREATEBLANKDB", "ZOHO_DATABASE_NAME", "Sales");
		call(u, "Sales", "Orders", "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\n");
		call(u, "Sales", "Orders", "ADDROW", "Region", "North", "Amount", "5");
		call(u, "Sales", "Orders", "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA",
				"{\"title\":\"Chart\",\"viewtype\":\"chart\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"Region\"},{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}]}");
		return u;
	}

	@Test
	public void usageCountsTheInstallationsStoredRowsAndReports() throws Exception
	{
		long u = owner();
		assertEquals(List.of(List.of("3")), rows("SELECT tr.ROWCOUNT FROM ZRTableResource tr JOIN ZDBDatabase d ON d.ID = tr.DBID WHERE d.OWNER_ZUID = " + u));
		String installed = rows("SELECT SUM(tr.ROWCOUNT) FROM ZRTableResource tr JOIN ZDBDatabase d ON d.ID = tr.DBID WHERE d.STATUS = 1").get(0).get(0);
		String reports = rows("SELECT COUNT(*) FROM ZDBDBObject o JOIN ZDBDatabase d ON d.ID = o.DBID WHERE o.TYPE IN (1, 2, 3, 4) AND o.STATUS = 1 AND d.STATUS = 1").get(0).get(0);
		JSONObject resources = result(call(u, null, null, "GETUSERRESOURCEDETAILS")).getJSONObject("resources");
		assertEquals(List.of(installed, reports), List.of(resources.getString("rows"), resources.getString("reports")));
		assertEquals(installed, result(call(u, null, null, "GETUSERPLANDETAILS")).getJSONObject("userplan").getString("usedrows"));
		assertEquals(installed, result(call(u, null, null, "GETPLANINFO", "EMAIL", email(u))).getJSONObject("userplan").getString("usedrows"));
	}

	@Test
	public void viewListsOnceTheWorkspaceResourceLimitsAreOn() throws Exception
	{
		ZDBGlobalSettings.addSettings("db.resource.limit.feature", "true");
		long u = owner();
		String db = rows("SELECT ID FROM ZDBDatabase WHERE OWNER_ZUID = " + u).get(0).get(0);
		call(u, "Sales", "Orders", "CREATEDASHBOARD", "JSON", "{\"dashboardName\":\"Board\",\"viewList\":[{\"viewId\":\""
				+ rows("SELECT ID FROM ZDBDBObject WHERE DBID = " + db + " AND NAME = 'Chart'").get(0).get(0) + "\"}]}");
		// the owner's workspace users, read once, move the workspace to the resource limits: its view lists are then those of ZDBViewListAll
		assertEquals("200", apiAs(u, "u" + u, email(u), "/clientapi/db/" + db + "/GETDBUSERLIST", "-")[0]);
		assertEquals(List.of(List.of("true")), rows("SELECT PROPVALUE FROM ZDBUserProps WHERE PROPNAME = 'zdb.api.dbresource.migration' AND USER_ZUID = " + u));
		String ids = "SELECT ID FROM ZDBDBObject WHERE DBID = " + db + " AND NAME IN (#) ORDER BY ID";
		assertEquals(rows(ids.replace("#", "'Orders', 'Chart', 'Board'")).toString(), clientViewIds(u, db));
		// a guest's list reads whether each view is the guest's own (column 22), the dashboard list the view's workspace (column 19)
		long guest = nextUser++;
		freePlan(guest);
		rows("INSERT INTO ZROPMAILCONFIG (HOST, PORT, ISSSL, ISTLS, AUTHREQUIRED, USERNAME, PASSWORD, ADMINEMAIL, MODE, AUTHTYPE, USEUSEREMAIL) VALUES ('127.0.0.1', 2525, false, false, false, 'mailer', '', 'reports@zaop.com', 'smtp', 'basic', 'false') RETURNING ID");
		OPMailUtil.removeMailServerPropsFromCache();
		try
		{
			call(u, "Sales", null, "SHARE", "ZOHO_VIEWS", "Orders,Board", "ZOHO_EMAILS", email(guest), "ZOHO_READ", "true");
		}
		finally
		{
			rows("DELETE FROM ZROPMAILCONFIG RETURNING ID");
			OPMailUtil.isMailSettingsConfigured = false;
			OPMailUtil.removeMailServerPropsFromCache();
		}
		assertEquals(rows(ids.replace("#", "'Orders', 'Board'")).toString(), clientViewIds(guest, db));
		String path = "/api/" + URLEncoder.encode(email(u), "UTF-8") + "/Sales";
		JSONObject board = result(apiAs(guest, "u" + guest, email(guest), path, "GETSHAREDDASHBOARDS")).getJSONArray("dashboards").getJSONObject(0);
		assertEquals(List.of("Board", db), List.of(board.getString("viewname"), board.getString("dbid")));
	}

	/** The ids of the views in the client API's view list of the workspace, as the user sees it, in order of id. */
	private static String clientViewIds(long zuid, String db) throws Exception
	{
		JSONArray views = new JSONObject(apiAs(zuid, "u" + zuid, email(zuid), "/clientapi/db/" + db + "/VIEWLIST", "-")[1])
				.getJSONObject("data").getJSONArray("viewListValues");
		List<List<String>> ids = new java.util.ArrayList<>();
		for (int i = 0; i < views.length(); i++)
		{
			ids.add(List.of(views.getJSONArray(i).getString(0)));
		}
		ids.sort(java.util.Comparator.comparing(id -> Long.valueOf(id.get(0))));
		return ids.toString();
	}

	@Test
	public void theProcessListNamesARunningQueryAsQueryMonitoringReadsIt() throws Exception
	{
		Thread sleeper = new Thread(() -> {
			try (Connection con = DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"), System.getProperty("db.password")))
			{
				con.createStatement().execute("SELECT pg_sleep(4)");
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		sleeper.start();
		Thread.sleep(2000);
		List<Object[]> processes = SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString("ZDBGetFullProcListQry"), SQLQueryAPI.getJbossDBAdapter());
		sleeper.join();
		assertTrue(processes.stream().anyMatch(p -> QueryMonitoringAPI.canAllow((int) p[5], (String) p[4], 1) && String.valueOf(p[7]).contains("pg_sleep")));
	}
}
