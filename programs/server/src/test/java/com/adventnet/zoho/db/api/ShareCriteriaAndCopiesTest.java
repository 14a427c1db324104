package com.adventnet.zoho.db.api;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.admin;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.apiAs;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shares with criteria (an export, a mail schedule fired through the scheduler), copies of a table with a formula column, of a
 * workspace with a dashboard and of every kind of view, and the mistakes that the report API checks, through the web app as web.xml
 * joins it (behind the licence).
 */
public class ShareCriteriaAndCopiesTest
{
	private static final long GUEST = 9821;
	private static final String GUEST_EMAIL = "guest@zaop.com";
	private static GreenMail mailbox;

	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
		// The administrator's plan allows a mail schedule and the tests' eleven workspaces; the guest has signed in once.
		rows("UPDATE ZDBUserPlan SET ALLOWED_NO_OF_MAIL_SCH = 1, ALLOWED_NO_OF_DB = 11 WHERE USER_ZUID = " + admin.getZUID() + " RETURNING PLANID");
		ReportAPITestSupport.freePlan(GUEST);
		asGuest(path(null, null), "MYDBLIST");
		// The installation's mail settings, at a mail server of the test.
		mailbox = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mailbox.start();
		ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[16]));
		rows("INSERT INTO ZROPMAILCONFIG (HOST, PORT, ISSSL, ISTLS, AUTHREQUIRED, USERNAME, PASSWORD, ADMINEMAIL, MODE, AUTHTYPE, USEUSEREMAIL) VALUES ('127.0.0.1', "
				+ mailbox.getSmtp().getPort() + ", false, false, false, 'mailer', '" + EARUtil.encrypt("secret") + "', 'reports@zaop.com', 'smtp', 'basic', 'false') RETURNING ID");
		OPMailUtil.removeMailServerPropsFromCache();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		mailbox.stop();
		ReportAPITestSupport.stop();
	}

	private static String[] asGuest(String path, String action, String... params) throws Exception
	{
		return apiAs(GUEST, "guest", GUEST_EMAIL, path, action, params);
	}

	/** A new workspace of the administrator with the table Orders (three rows), shared to the guest with the rows of the East; its name. */
	private static String sharedWorkspace(String name) throws Exception
	{
		String ws = name + " " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		api(path(ws, "Orders"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\nEast,5\n");
		String[] shared = api(path(ws, null), "SHARE", "ZOHO_VIEWS", "Orders", "ZOHO_EMAILS", GUEST_EMAIL, "ZOHO_READ", "true", "ZOHO_EXPORT", "true", "ZOHO_CRITERIA", "\"Orders\".\"Region\"='East'");
		assertEquals(shared[1], "200", shared[0]);
		return ws;
	}

	private static String id(String ws, String view) throws Exception
	{
		return rows("SELECT o.ID FROM ZDBDBObject o JOIN ZDBDatabase d ON d.ID = o.DBID WHERE d.NAME = '" + ws + "' AND o.NAME = '" + view + "'").get(0).get(0);
	}

	/** The guest gets the rows of his criteria, also once the table has a copy in the workspace. */
	@Test
	public void aSharedTableIsExportedWithItsCriteria() throws Exception
	{
		String ws = sharedWorkspace("Shared");
		assertEquals("200", api(path(ws, null), "SAVEAS", "ZOHO_VIEWTOCOPY", "Orders", "ZOHO_NEW_VIEWNAME", "Orders 2")[0]);
		String[] csv = asGuest(path(ws, "Orders"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV");
		assertEquals(csv[1], "Region,Amount\nEast,10\nEast,5\n", csv[1].replace("\r\n", "\n"));
	}

	/** A mail schedule that applies the share criteria, made by its form and fired by the scheduler, mails the receiver his rows. */
	@Test
	public void aMailScheduleSendsTheReceiverHisRows() throws Exception
	{
		String ws = sharedWorkspace("Mailed");
		String dbId = rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'").get(0).get(0);
		String[] made = apiAs(admin.getZUID(), "admin", admin.getPrimaryEmail(), "/ZDBMailScheduleAction.ma", "-", "ZDBACTION", "ADDSCHEDULE", "DBID", dbId, "SCHNAME", "Daily",
				"SCHPERIOD", "09,00_daily", "TIMEZONE", "UTC", "EXPORTTYPE", "CSV", "MULTIVIEW", "false", "OBJID", id(ws, "Orders"), "OUTFILE", "Orders", "WHICHVIEW", "SHEET",
				"APPLYSHARECRITERIA", "true", "BCC", GUEST_EMAIL);
		assertEquals(made[1], "200", made[0]);
		int before = mailbox.getReceivedMessages().length;
		ScheduledRun.fire(Long.valueOf(rows("SELECT INSTANCE_ID FROM ZDBMailSchedule WHERE DBID = " + dbId + " AND SCHEDULENAME = 'Daily'").get(0).get(0)));
		assertTrue(mailbox.waitForIncomingEmail(5000, before + 1));
		String mail = GreenMailUtil.getWholeMessage(mailbox.getReceivedMessages()[before]);
		assertTrue(mail, mail.contains("To: " + GUEST_EMAIL) && mail.contains("East,10") && mail.contains("East,5") && !mail.contains("West"));
	}

	/** A table's copy keeps its formula column on the copy's columns; a workspace's copy has its own dashboard with its text. */
	@Test
	public void copiesHaveTheirOwnIds() throws Exception
	{
		String ws = sharedWorkspace("Source");
		api(path(ws, null), "ADDFORMULACOLUMN", "ZOHO_DATABASE_NAME", ws, "ZOHO_TABLE_NAME", "Orders", "FORMULANAME", "Double", "FORMULA", "\"Amount\"*2");
		String[] saved = api(path(ws, null), "SAVEAS", "ZOHO_VIEWTOCOPY", "Orders", "ZOHO_NEW_VIEWNAME", "Orders 2");
		assertEquals(saved[1], "200", saved[0]);
		assertEquals(List.of(List.of("\"Double\"", "\"Amount\"")), rows("SELECT f.COLUMN_NAME, r.COLUMN_NAME FROM ZDBDervRefColumns d JOIN ColumnDetails f ON f.COLUMN_ID = d.COLUMN_ID"
				+ " JOIN ColumnDetails r ON r.COLUMN_ID = d.REFERREDCOL AND r.TABLE_ID = f.TABLE_ID JOIN ZDBTable t ON t.ID = f.TABLE_ID WHERE t.OBJID = " + id(ws, "Orders 2")));
		String dbId = rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'").get(0).get(0);
		apiAs(admin.getZUID(), "admin", admin.getPrimaryEmail(), "/ZDBDashboardDesignEditor.cc", "-", "ZDBACTION", "SAVE", "DBID", dbId, "DISPLAYNAME", "Overview",
				"XML", "<ZDBDashboard NEW_DASHBOARD=\"true\" viewConf=\"true\"><zadata><dbobj/></zadata><layout>{\"t1\":{\"type\":\"HTML\",\"content\":\"Notes\",\"x\":0,\"y\":0,\"width\":4,\"height\":2}}</layout></ZDBDashboard>");
		String key = new JSONObject(api(path(ws, null), "GETCOPYDBKEY")[1]).getJSONObject("response").getJSONObject("result").getString("copydbkey");
		String[] copied = api(path(ws, null), "COPYDATABASE", "ZOHO_DATABASE_NAME", "Copy of " + ws, "ZOHO_COPY_DB_KEY", key);
		assertEquals(copied[1], "200", copied[0]);
		for (String workspace : new String[] {ws, "Copy of " + ws})
		{
			assertEquals(List.of(List.of("Notes")), rows("SELECT h.CONTENT FROM ZRDashboardLayout l JOIN ZRDHTMLContent h ON h.ID = l.ID WHERE l.DASHBOARDID = " + id(workspace, "Overview")));
		}
	}

	/**
	 * A table with a formula and a lookup column, a pivot, a chart, a summary and a dashboard: saved as new ones, copied with the tables into
	 * another workspace and in the workspace's copy, each exports as its source does; the dashboard's copies show the views of their workspace.
	 */
	@Test
	public void everyKindOfViewIsCopied() throws Exception
	{
		String ws = "Kinds " + System.nanoTime(), other = ws + " copied", copy = "Copy of " + ws;
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", other);
		api(path(ws, "Orders"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Region,Product,Amount\nEast,A,10\nWest,B,20\nEast,B,5\n");
		api(path(ws, "Regions"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Region,Manager\nEast,Ann\nWest,Bob\n");
		api(path(ws, null), "ADDFORMULACOLUMN", "ZOHO_DATABASE_NAME", ws, "ZOHO_TABLE_NAME", "Orders", "FORMULANAME", "Double", "FORMULA", "\"Amount\"*2");
		api(path(ws, "Orders"), "ADDLOOKUP", "ZOHO_COLUMNNAME", "Region", "ZOHO_REFERREDTABLE", "Regions", "ZOHO_REFERREDCOLUMN", "Region");
		String total = "{\"type\":\"yAxis\",\"columnname\":\"Region\",\"operation\":\"actual\"},{\"type\":\"tooltip\",\"columnname\":\"Amount\",\"operation\":\"sum\"}";
		for (String[] view : new String[][] {{"Pivot", "pivot", "{\"type\":\"xAxis\",\"columnname\":\"Product\"}," + total}, {"Chart", "chart", "{\"type\":\"xAxis\",\"columnname\":\"Region\"},"
				+ "{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}"}, {"Summary", "summary", total.replace("tooltip", "group")}})
		{
			api(path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", "{\"title\":\"" + view[0] + "\",\"viewtype\":\"" + view[1] + "\",\"axiscolumns\":[" + view[2] + "]}");
		}
		api(path(ws, null), "CREATEDASHBOARD", "JSON", "{\"dashboardName\":\"Board\",\"viewList\":[{\"viewId\":\"" + id(ws, "Pivot") + "\"}]}");
		List<String> views = List.of("Orders", "Pivot", "Chart", "Summary", "Board");
		for (String view : views)
		{
			String[] saved = api(path(ws, null), "SAVEAS", "ZOHO_VIEWTOCOPY", view, "ZOHO_NEW_VIEWNAME", view + " 2");
			assertEquals(view + saved[1], "200", saved[0]);
		}
		String[] copied = api(path(ws, null), "COPYREPORTS", "ZOHO_VIEWTOCOPY", "Regions," + String.join(",", views), "ZOHO_DATABASE_NAME", other);
		assertEquals(copied[1], "200", copied[0]);
		String key = new JSONObject(api(path(ws, null), "GETCOPYDBKEY")[1]).getJSONObject("response").getJSONObject("result").getString("copydbkey");
		assertEquals("200", api(path(ws, null), "COPYDATABASE", "ZOHO_DATABASE_NAME", copy, "ZOHO_COPY_DB_KEY", key, "ZOHO_COPY_WITHDATA", "true")[0]);
		for (String view : views.subList(0, 4))
		{
			String source = api(path(ws, view), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1];
			for (String[] at : new String[][] {{ws, view + " 2"}, {other, view}, {copy, view}})
			{
				assertEquals(at[0] + "/" + at[1], source, api(path(at[0], at[1]), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1]);
			}
		}
		for (String workspace : new String[] {other, copy})
		{
			assertEquals(List.of(List.of(id(workspace, "Pivot"))), rows("SELECT VIEWID FROM ZRDashboardLayout WHERE DASHBOARDID = " + id(workspace, "Board")));
		}
		// no lookup joins the tables of two workspaces
		assertEquals("0", rows("SELECT COUNT(*) FROM ZDBTableRelInfo r JOIN ZDBTable p ON p.ID = r.PARENT_TABLE_ID JOIN ZDBTable c ON c.ID = r.CHILD_TABLE_ID"
				+ " JOIN ZDBDBObject po ON po.ID = p.OBJID JOIN ZDBDBObject co ON co.ID = c.OBJID WHERE po.DBID <> co.DBID").get(0).get(0));
	}

	/** SAVEAS of a chart or a dashboard to a name the workspace has, and a second COPYREPORTS of a chart, answer the duplication error and make no view. */
	@Test
	public void copiesUnderATakenNameAreRefused() throws Exception
	{
		String ws = sharedWorkspace("Taken"), other = ws + " other";
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", other);
		api(path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", "{\"title\":\"Chart\",\"viewtype\":\"chart\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"Region\"},"
				+ "{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}]}");
		api(path(ws, null), "CREATEDASHBOARD", "JSON", "{\"dashboardName\":\"Board\",\"viewList\":[{\"viewId\":\"" + id(ws, "Chart") + "\"}]}");
		String[][] tries = {{"SAVEAS", "Chart", "ZOHO_NEW_VIEWNAME", "Board"}, {"SAVEAS", "Board", "ZOHO_NEW_VIEWNAME", "Orders"}, {"COPYREPORTS", "Chart", "ZOHO_DATABASE_NAME", other}};
		assertEquals("200", api(path(ws, null), "COPYREPORTS", "ZOHO_VIEWTOCOPY", "Chart", "ZOHO_DATABASE_NAME", other)[0]);
		for (String[] t : tries)
		{
			String[] refused = api(path(ws, null), t[0], "ZOHO_VIEWTOCOPY", t[1], t[2], t[3]);
			assertTrue(t[1] + refused[0] + refused[1], refused[0].equals("400") && refused[1].contains("\"code\":8162"));
		}
		// the mobile app's copy into the report's own dashboard is named "Copy of Chart"; a second one takes that name too
		String mobileCopy = "/mobilebiapi/dashboards/" + id(ws, "Board") + "/reports/" + id(ws, "Chart") + "/copy";
		assertEquals("200", api(mobileCopy, "-")[0]);
		assertTrue(api(mobileCopy, "-")[1].contains("\"errorCode\":8162"));
		assertEquals(List.of(List.of("4", "1")), rows("SELECT COUNT(*) FILTER (WHERE d.NAME = '" + ws + "'), COUNT(*) FILTER (WHERE d.NAME = '" + other
				+ "' AND o.NAME = 'Chart') FROM ZDBDBObject o JOIN ZDBDatabase d ON d.ID = o.DBID"));
	}

	/**
	 * Criteria that name a table the workspace doesn't have answer UNKNOWN_TABLE_IN_FILTERCRITERIA on export, update and share, one that
	 * names a column its table doesn't have UNKNOWN_COLUMN_IN_FILTERCRITERIA, one with a group function INVALID_GROUP_FUNC_USE_IN_FILTERCRITERIA;
	 * the share keeps the criteria it had.
	 */
	@Test
	public void criteriaNamingUnknownTableOrColumnAnswerTheirErrors() throws Exception
	{
		String ws = sharedWorkspace("Unknown"), table = "\"Nothing\".\"Region\"='East'";
		String[][] answers = {api(path(ws, "Orders"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV", "ZOHO_CRITERIA", table), api(path(ws, "Orders"), "UPDATE", "ZOHO_CRITERIA", table, "Amount", "1"),
				api(path(ws, null), "SHARE", "ZOHO_VIEWS", "Orders", "ZOHO_EMAILS", GUEST_EMAIL, "ZOHO_READ", "true", "ZOHO_CRITERIA", table)};
		for (String[] answer : answers)
		{
			assertTrue(answer[0] + answer[1], answer[0].equals("400") && answer[1].contains("\"code\":2821"));
		}
		String[] column = api(path(ws, "Orders"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV", "ZOHO_CRITERIA", "\"Orders\".\"Nope\"=1");
		assertTrue(column[0] + column[1], column[0].equals("400") && column[1].contains("\"code\":2820"));
		String[] sum = api(path(ws, "Orders"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV", "ZOHO_CRITERIA", "SUM(\"Orders\".\"Amount\")>1");
		assertTrue(sum[0] + sum[1], sum[0].equals("400") && sum[1].contains("\"code\":2816"));
		assertEquals(List.of(List.of("\"Orders\".\"Region\"='East'")), rows("SELECT FILTERCRITERIA FROM ZDBViewPermission WHERE OBJID = " + id(ws, "Orders")));
	}

	/** A text in a number column, export SQL that is not a SELECT and ADDUSER without addresses answer the API's errors. */
	@Test
	public void mistakesAnswerTheirErrors() throws Exception
	{
		String ws = sharedWorkspace("Mistakes");
		String[] row = api(path(ws, "Orders"), "ADDROW", "Region", "North", "Amount", "many");
		assertTrue(row[0] + row[1], row[0].equals("400") && row[1].contains("\"code\":8160"));
		String[] sql = api(path(ws, null), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV", "ZOHO_SQLQUERY", "DELETE FROM \"Orders\"");
		assertTrue(sql[0] + sql[1], sql[0].equals("400") && sql[1].contains("\"code\":3011"));
		String[] user = api(path(null, null), "ADDUSER");
		assertTrue(user[0] + user[1], user[0].equals("400") && user[1].contains("\"code\":7014"));
	}
}
