package com.adventnet.zoho.db.snapshot;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.EARUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A chart's data snapshot made through the client API, its creation schedule fired as the scheduler fires it; the owner's mail goes to a local mail server. */
public class SnapshotTaskTest
{
	private static ServerSocket mailServer;

	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
		ScheduledRun.start();
		ZDBGlobalSettings.addSettings("conn.snapshot.enabled.users", "*");
		ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[32]));
		mailServer = new ServerSocket(0);
		rows("INSERT INTO ZROPMAILCONFIG (HOST, PORT, ISSSL, ISTLS, AUTHREQUIRED, USERNAME, PASSWORD, ADMINEMAIL, MODE, AUTHTYPE, USEUSEREMAIL) VALUES ('127.0.0.1', "
				+ mailServer.getLocalPort() + ", false, false, false, 'mailer', '" + EARUtil.encrypt("secret") + "', 'reports@zaop.com', 'smtp', 'basic', 'false') RETURNING ID");
		OPMailUtil.removeMailServerPropsFromCache();
		new Thread(() -> {
			while (!mailServer.isClosed())
			{
				try (Socket socket = mailServer.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						PrintWriter out = new PrintWriter(socket.getOutputStream(), true))
				{
					out.print("220 local\r\n");
					out.flush();
					for (String line = in.readLine(); line != null && !line.startsWith("QUIT"); line = in.readLine())
					{
						if (line.startsWith("DATA"))
						{
							out.print("354 go on\r\n");
							out.flush();
							while (!".".equals(in.readLine()))
							{
							}
						}
						out.print("250 ok\r\n");
						out.flush();
					}
					out.print("221 bye\r\n");
				}
				catch (Exception closed)
				{
				}
			}
		}).start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		mailServer.close();
		ReportAPITestSupport.stop();
	}

	/** A snapshot of the chart Amount by Region on a new workspace; its id, its workspace and the chart's id. */
	private static String[] snapshot() throws Exception
	{
		String ws = "Snapshots " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		api(path(ws, "Orders"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\nWest,20\nEast,5\n");
		api(path(ws, "Orders"), "CREATEANALYSISVIEW", "ZOHO_VIEW_DATA", "{\"title\":\"Amount by Region\",\"viewtype\":\"chart\",\"axiscolumns\":[{\"type\":\"xAxis\",\"columnname\":\"Region\"},"
				+ "{\"type\":\"yAxis\",\"columnname\":\"Amount\",\"operation\":\"sum\"}]}");
		List<String> chart = rows("SELECT d.ID, o.ID FROM ZDBDBObject o JOIN ZDBDatabase d ON d.ID = o.DBID WHERE d.NAME = '" + ws + "' AND o.NAME = 'Amount by Region'").get(0);
		String[] made = api("/clientapi/db/" + chart.get(0) + "/CREATESNAPSHOT", "CREATESNAPSHOT", "DBID", chart.get(0), "SOURCEOBJID", chart.get(1), "DISPLAYNAME", "Region history",
				"SCHEDULETIME", "10,00_daily", "SCHTIMEZONE", "UTC", "SNAPSHOTSTORETAIN", "0_all", "ADDNEWCOLUMN", "1", "DELETEMISSINGCOLUMN", "0");
		assertEquals(made[1], "200", made[0]);
		return new String[] {rows("SELECT ID FROM ZRSnapshot WHERE SOURCEOBJID = " + chart.get(1)).get(0).get(0), ws, chart.get(1)};
	}

	private static Long schedule(String snapshotId, String variable) throws Exception
	{
		return ZDBSchedulerUtil.getInstanceId(Long.valueOf(snapshotId), snapshotId, variable);
	}

	/** The creation schedule fills the snapshot's table with the chart's rows (snapshot 1) and the run is audited; each run of the execution schedule adds them again under the next snapshot id. */
	@Test
	public void snapshotSchedulesKeepTheChartsRowsAtEachRun() throws Exception
	{
		String id = snapshot()[0];
		ScheduledRun.fire(schedule(id, ZRSnapshotConstants.SNAPSHOT_CREATE_VAR_NAME));
		String table = rows("SELECT t.TABLE_NAME FROM ZRSnapshot s JOIN ZDBTable z ON z.OBJID = s.TARGETOBJID JOIN TableDetails t ON t.TABLE_ID = z.ID WHERE s.ID = " + id).get(0).get(0);
		// the rows' id, Snapshot ID, Snapshot Date, Region and the amount's sum
		String select = "SELECT * FROM " + table + " ORDER BY 1";
		assertEquals(List.of(List.of("1", "East", "15"), List.of("1", "West", "20")), rows(select).stream().map(r -> List.of(r.get(1), r.get(3), r.get(4))).toList());
		assertEquals(List.of(List.of("1", "4", "2", "-No Error-")), rows("SELECT STATUS, TOTALCOLS, TOTALROWS, ERRORREPORT FROM ZRSnapshotAudit WHERE SNAPSHOTID = " + id));
		ScheduledRun.fire(schedule(id, ZRSnapshotConstants.SNAPSHOT_SCH_VAR_NAME));
		assertEquals(List.of(List.of("1", "East", "15"), List.of("1", "West", "20"), List.of("2", "East", "15"), List.of("2", "West", "20")),
				rows(select).stream().map(r -> List.of(r.get(1), r.get(3), r.get(4))).toList());
	}

	/** A run that starts while another run of the snapshot goes on leaves that run's export files alone. */
	@Test
	public void runStartedDuringAnotherRunKeepsItsExportFiles() throws Exception
	{
		String id = snapshot()[0];
		ScheduledRun.fire(schedule(id, ZRSnapshotConstants.SNAPSHOT_CREATE_VAR_NAME));
		rows("UPDATE ZRSnapshot SET RUNSTATUS = 4 WHERE ID = " + id + " RETURNING ID");
		File export = new File(ZRSnapshotConstants.SNAPSHOT_FILE_DIR + id, "export.csv");
		export.getParentFile().mkdirs();
		assertTrue(export.createNewFile());
		ScheduledRun.fire(schedule(id, ZRSnapshotConstants.SNAPSHOT_SCH_VAR_NAME));
		assertTrue(export.exists());
	}

	/** The chart's custom format of the amount (in thousands, as the chart editor keeps it: its values as text) is the snapshot column's format. */
	@Test
	public void snapshotColumnTakesTheChartsCustomFormat() throws Exception
	{
		String[] made = snapshot();
		String vci = rows("SELECT ID FROM ZAViewColInst WHERE VIEWID = " + made[2] + " AND OPERATION <> 'ACTUAL' ORDER BY ID DESC").get(0).get(0);
		String format = rows("INSERT INTO ZACustomFormat (VIEWID, DECIMALPLACES, THOUSANDSEPSYMBOL, THOUSANDSEPARATOR, USERLOCALE, UNITS, DATEFORMAT, DECIMALSEPARATOR) VALUES (" + made[2]
				+ ", '3', 'true', '1', 'false', 'K', 'dd MMM, yyyy HH:mm:ss', '0') RETURNING ID").get(0).get(0);
		rows("INSERT INTO ZAVCToCFMapper (VIEWCOLINST_ID, FORMAT_ID) VALUES (" + vci + ", " + format + ") RETURNING FORMAT_ID");
		ScheduledRun.fire(schedule(made[0], ZRSnapshotConstants.SNAPSHOT_CREATE_VAR_NAME));
		assertEquals(List.of(List.of("1", "-No Error-")), rows("SELECT STATUS, ERRORREPORT FROM ZRSnapshotAudit WHERE SNAPSHOTID = " + made[0]));
		assertEquals(List.of(List.of("K")), rows("SELECT v.UNITS FROM ZRSnapshot s JOIN ZDBViewColumn v ON v.VIEWID = s.TARGETOBJID WHERE s.ID = " + made[0] + " ORDER BY v.COLUMNID DESC LIMIT 1"));
	}

	/** The run history's calendar of a month runs from Sunday to the Saturday that closes the month's last week (and the grid's next day). */
	@Test
	public void historyCalendarEndsOnTheSaturdayOfTheMonthsLastWeek() throws Exception
	{
		String[] made = snapshot();
		String db = rows("SELECT DBID FROM ZDBDBObject WHERE ID = " + made[2]).get(0).get(0);
		for (int month = 0; month > -3; month--)
		{
			String[] history = api("/clientapi/db/" + db + "/snapshot/" + made[0] + "/GETSNAPSHOTHISTORY", "GETSNAPSHOTHISTORY", "DBID", db, "MONTH", String.valueOf(month));
			JSONArray days = new JSONObject(history[1]).getJSONObject("data").getJSONArray("data");
			int lastDay = days.length() - 1;
			while (days.getJSONArray(lastDay).isNull(1))
			{
				lastDay--;
			}
			assertEquals(days.toString(), "Sat", days.getJSONArray(days.length() - 2).getString(2));
			assertTrue(days.toString(), days.length() - 2 - lastDay < 7);
		}
	}

	/** With the workspace's resource limits on, a second snapshot is made within its snapshot limit (2), whatever its alert limit (0). */
	@Test
	public void snapshotIsCountedAgainstTheWorkspacesSnapshotLimit() throws Exception
	{
		String[] made = snapshot();
		String db = rows("SELECT DBID FROM ZDBDBObject WHERE ID = " + made[2]).get(0).get(0);
		rows("INSERT INTO ZRDBResourceLimit (DBID, ROWLIMIT, USERLIMIT, MAILLIMIT, ALERTLIMIT, SNAPSHOTLIMIT) VALUES (" + db + ", -1, -1, -1, 0, 2) RETURNING DBID");
		ZDBUserProps.updateUserProp("zdb.api.dbresource.migration", "true", ReportAPITestSupport.admin.getZUID());
		ZDBGlobalSettings.addSettings("db.resource.limit.feature", "true");
		try
		{
			String[] second = api("/clientapi/db/" + db + "/CREATESNAPSHOT", "CREATESNAPSHOT", "DBID", db, "SOURCEOBJID", made[2], "DISPLAYNAME", "Region history 2",
					"SCHEDULETIME", "10,00_daily", "SCHTIMEZONE", "UTC", "SNAPSHOTSTORETAIN", "0_all", "ADDNEWCOLUMN", "1", "DELETEMISSINGCOLUMN", "0");
			assertEquals(second[1], "200", second[0]);
			assertEquals("2", rows("SELECT COUNT(*) FROM ZRSnapshot WHERE SOURCEOBJID = " + made[2]).get(0).get(0));
		}
		finally
		{
			ZDBGlobalSettings.addSettings("db.resource.limit.feature", "false");
			ZDBUserProps.deleteUserProps("zdb.api.dbresource.migration", ReportAPITestSupport.admin.getZUID());
			api(path(made[1], null), "DELETEDATABASE", "ZOHO_DATABASE_NAME", made[1]); // the plan counts workspaces
		}
	}

	/** A chart moved to the trash takes its snapshot with it: the snapshot is marked deleted and its schedules are gone. */
	@Test
	public void trashedChartsSnapshotIsDeletedWithItsSchedules() throws Exception
	{
		String[] made = snapshot();
		api(path(made[1], null), "MOVETOTRASH", "OBJID", made[2]);
		assertEquals("0", rows("SELECT STATUS FROM ZRSnapshot WHERE ID = " + made[0]).get(0).get(0));
		assertNull(schedule(made[0], ZRSnapshotConstants.SNAPSHOT_CREATE_VAR_NAME));
		assertNull(schedule(made[0], ZRSnapshotConstants.SNAPSHOT_SCH_VAR_NAME));
	}
}
