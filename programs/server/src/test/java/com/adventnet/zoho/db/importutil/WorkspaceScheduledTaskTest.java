package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZRSampleDBColumnUpdateTask;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.dcm.DCMConstants;
import com.adventnet.zoho.db.dcm.DCMExportUtil;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.resource.ZRRefreshTableScheduler;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.sun.net.httpserver.HttpServer;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The scheduled tasks that work on a workspace's tables, fired as the scheduler fires them on a workspace made through the report API. */
public class WorkspaceScheduledTaskTest
{
	private static final String SRL_QUEUE = "PREGENERATION_QUEUEDBID_DATA_MODIFIED_SRL__FULLSRLCOMPUTATION";
	private static HttpServer http;
	private static String base;
	private static final List<String> calls = new ArrayList<>();
	/** The web source's file. */
	private static String served = "Day,Amount\n2024-03-05,7\n";
	/** A workspace whose data no test changes (the plan allows five). */
	private static String[] shared;

	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
		System.setProperty("zr.task.threadpoolname", "analytics.onpremise.default");
		ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[16]));
		ZDBGlobalSettings.addSettings("import.allow.privateIP", "true");
		// The web source of the scheduled import and the data centre move's call back address.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			calls.add(x.getRequestURI().toString());
			byte[] b = served.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		shared = workspace("Shared");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		http.stop(0);
		ReportAPITestSupport.stop();
	}

	/** A new workspace with the table Sales (Day, Amount) of two rows; gives its id, the table's id and its view id. */
	private static String[] workspace(String name) throws Exception
	{
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", name);
		api(path(name, "Sales"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Day,Amount\n2024-01-05,10\n2024-02-05,12\n");
		return rows("SELECT d.ID, zt.ID, zt.OBJID FROM ZDBDatabase d INNER JOIN ZDBDBObject o ON o.DBID = d.ID INNER JOIN ZDBTable zt ON zt.OBJID = o.ID WHERE d.NAME = '" + name + "'").get(0).toArray(new String[0]);
	}

	private static String export(String name) throws Exception
	{
		return api(path(name, "Sales"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n");
	}

	/** The table's web import settings as the importer keeps them and its schedule as the import screen saves it: fired, the source's rows are appended and the run audited; disabled (as the licence check disables schedules), a changed source is not fetched; set to none, no schedule is left. */
	@Test
	public void scheduledImportAppendsTheRowsOfItsWebSource() throws Exception
	{
		String ws = "Imported " + System.nanoTime();
		String objId = workspace(ws)[2];
		SQLQueryAPI.execute("INSERT INTO ZDBImportProps (OBJID, FILETYPE, FILELOCATION, ENCRYPTED_URL, IMPORTTYPE, MATCHCOLS, FIRSTROWHEADER, DATEFORMAT, IMP_SEPARATOR, TEXTQUALIFIER, SKIPROWS, COMMENTCHAR, ONIMPERROR,"
				+ " FAILURECOUNT, CANADDNEWCOLUMN, IMPORTHIDDENROWS, IMPORTHIDDENCOLS, THOUSANDSEPSYMBOL, DECIMALSEPSYMBOL, IMPORTFORMULACOLS, RETAIN_COLNAMES, AUTHENTICATIONTYPE) VALUES ("
				+ objId + ", 'CSV', 'WEB', '" + EARUtil.encrypt(base + "/sales.csv") + "', 'APPEND', '', 'true', '', 0, 2, 0, '', 0, 0, false, false, false, 0, 0, false, false, 0)", null);
		ZDBImportSchedule.updateSchedule(Long.valueOf(objId), "10,00_daily", null, null, "UTC");
		Long schedule = ZDBSchedulerUtil.getInstanceId("ScheduleTask", objId, "OBJID");
		ScheduledRun.fire(schedule);
		String imported = "Day,Amount\n2024-01-05,10\n2024-02-05,12\n2024-03-05,7\n";
		assertEquals(imported, export(ws));
		assertEquals(List.of("1", "1", "APPEND"), rows("SELECT TOTROWS, SUCCESSROWS, IMPORTTYPE FROM ZDBImportAudit WHERE OBJID = " + objId + " AND IMPORTTYPE IS NOT NULL").get(0));
		served = "Day,Amount\n2024-04-05,9\n";
		ZDBSchedulerUtil.enableOrDisableSchedule(schedule, false);
		ScheduledRun.fire(schedule);
		assertEquals(imported, export(ws));
		ZDBImportSchedule.updateSchedule(Long.valueOf(objId), "none", null, null, null);
		assertEquals(null, ZDBSchedulerUtil.getInstanceId("ScheduleTask", objId, "OBJID"));
	}

	/** A batch import of the report API (ZOHO_ENHANCED_UPLOAD) keeps its settings and file; its schedule, fired, appends the rows. */
	@Test
	public void batchImportScheduleAppendsTheUploadedRows() throws Exception
	{
		String ws = "Batch " + System.nanoTime();
		String objId = workspace(ws)[2];
		api(path(ws, "Sales"), "IMPORT", "ZOHO_ENHANCED_UPLOAD", "true", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "false", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_DATE_FORMAT", "yyyy-MM-dd", "ZOHO_IMPORT_DATA", "Day,Amount\n2024-03-05,7\n");
		ScheduledRun.fire(Long.valueOf(rows("SELECT INSTANCEID FROM ZDBImportSyncStatus WHERE VIEWID = " + objId).get(0).get(0)));
		assertEquals("Day,Amount\n2024-01-05,10\n2024-02-05,12\n2024-03-05,7\n", export(ws));
	}

	@Test
	public void refreshCountsEachQueuedTableOnceAndEmptiesTheQueue() throws Exception
	{
		String tableId = shared[1];
		SQLQueryAPI.execute("INSERT INTO ZRRefreshTablesList (TABLENAME) VALUES ('" + tableId + "'), ('" + tableId + "')", null);
		ScheduledRun.fire(ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZRRefreshTableScheduler", ZRRefreshTableScheduler.class.getName(), "01,00_daily"));
		assertEquals("2", rows("SELECT ROWCOUNT FROM ZRTableResource WHERE TABLEID = " + tableId).get(0).get(0));
		assertTrue(rows("SELECT ID FROM ZRRefreshTablesList WHERE TABLENAME = '" + tableId + "'").isEmpty());
	}

	/** Only the listed public workspaces are samples: their dates move a day forward, another workspace's stay. */
	@Test
	public void sampleWorkspacesDatesMoveADayForward() throws Exception
	{
		String sample = "Sample " + System.nanoTime();
		String dbId = workspace(sample)[0];
		SQLQueryAPI.execute("INSERT INTO ZDBSharedDatabase (ID, NAME, ISPUBLIC, ISLISTED) VALUES (" + dbId + ", 'Sample', true, true)", null);
		ScheduledRun.fire(ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZRSampleDBColUpdTask", ZRSampleDBColumnUpdateTask.class.getName(), "06,00_daily"));
		assertEquals("Day,Amount\n2024-01-06,10\n2024-02-06,12\n", export(sample));
		assertEquals("Day,Amount\n2024-01-05,10\n2024-02-05,12\n", export("Shared"));
	}

	/** The search values are computed for the workspaces queued long enough ago (the buffer time); a workspace queued just now waits, and nothing is taken while the updater is off. */
	@Test
	public void searchValuesUpdaterTakesTheWorkspacesQueuedLongEnoughAgo() throws Exception
	{
		String old = workspace("Searched " + System.nanoTime())[0];
		String recent = shared[0];
		ZDBGlobalSettings.addSettings("srl.updater.scheduler.full.data.compute.enable", "true");
		RedisAPI.zadd(RedisConstants.GENERAL, SRL_QUEUE, old, 1000);
		RedisAPI.zadd(RedisConstants.GENERAL, SRL_QUEUE, recent, System.currentTimeMillis());
		Long schedule = ZDBSchedulerUtil.updateSchedule("1_127.0.0.1", "java.lang.String", "720_weekly_7", new String[] {"ZDBSRLUpdaterScheduler", "com.adventnet.zoho.db.srl.ZDBSRLUpdaterTask", "CLUSTERIP"}, true, 1L, null);
		ZDBGlobalSettings.addSettings("srl.updater.scheduler.enable", "false");
		ScheduledRun.fire(schedule);
		assertTrue(RedisAPI.zrangeByScoreWithScores(RedisConstants.GENERAL, SRL_QUEUE, 0, 2000).containsKey(old));
		ZDBGlobalSettings.addSettings("srl.updater.scheduler.enable", "true");
		ScheduledRun.fire(schedule);
		assertFalse(RedisAPI.zrangeByScoreWithScores(RedisConstants.GENERAL, SRL_QUEUE, 0, 2000).containsKey(old));
		assertTrue(RedisAPI.zrangeByScoreWithScores(RedisConstants.GENERAL, SRL_QUEUE, 0, Double.MAX_VALUE).containsKey(recent));
		RedisAPI.zrem(RedisConstants.GENERAL, SRL_QUEUE, recent);
	}

	/** On-premise the move's files aren't kept (no file store): the export of the workspaces runs, then the user's export is recorded as failed and the call back address is told. */
	@Test
	public void dataCentreExportThatFailsIsRecordedAndReported() throws Exception
	{
		long exportId = failedDataCentreExport(base + "/callback");
		assertEquals(String.valueOf(DCMConstants.USEREXPORTFAILED), rows("SELECT STATUS FROM ZDBDCMExportUserInfo WHERE DCMEXPORTUSERINFOID = " + exportId).get(0).get(0));
		assertFalse(rows("SELECT STATUS FROM ZDBDCMExport WHERE DCMEXPORTUSERINFOID = " + exportId + " AND STATUS = " + DCMConstants.DCM_EXPORT_SUCCESS_FORDB).isEmpty());
		assertTrue(calls.toString(), calls.contains("/callback?status=failure&errorresponse=" + DCMConstants.DBEXPORTCOMPLETED));
	}

	/** A call back address on a private network (this machine's) is not called while the import's setting allows no private address; the export is still recorded as failed. */
	@Test
	public void dataCentreExportCallsNoPrivateAddressUnlessAllowed() throws Exception
	{
		ZDBGlobalSettings.addSettings("import.allow.privateIP", "false");
		try
		{
			long exportId = failedDataCentreExport(base + "/private");
			assertEquals(String.valueOf(DCMConstants.USEREXPORTFAILED), rows("SELECT STATUS FROM ZDBDCMExportUserInfo WHERE DCMEXPORTUSERINFOID = " + exportId).get(0).get(0));
			assertFalse(calls.toString(), calls.stream().anyMatch(call -> call.startsWith("/private")));
		}
		finally
		{
			ZDBGlobalSettings.addSettings("import.allow.privateIP", "true");
		}
	}

	/** A member who owns no workspace (the organisation's workspaces are others') has none to export: his export is recorded without any, not refused by the database. */
	@Test
	public void dataCentreExportOfAnOwnerOfNoWorkspaceHasNoneToExport() throws Exception
	{
		long zuid = ReportAPITestSupport.admin.getZUID() + 4242;
		long exportId = DCMExportUtil.insertIntoDCMExportUserInfo(zuid, base + "/callback");
		DCMExportUtil.insertExportDBDetsIntoDCMExport(zuid, exportId, ZDBServiceOrgAPI.getIfZsoIdExist(ReportAPITestSupport.admin.getZUID()));
		assertTrue(rows("SELECT DBID FROM ZDBDCMExport WHERE DCMEXPORTUSERINFOID = " + exportId).isEmpty());
	}

	/** The administrator's data centre export with the call back address, scheduled and run as the export action schedules it; it fails on-premise. Gives the export's id. */
	private static long failedDataCentreExport(String callback) throws Exception
	{
		long zuid = ReportAPITestSupport.admin.getZUID();
		Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuid);
		long exportId = DCMExportUtil.insertIntoDCMExportUserInfo(zuid, callback);
		DCMExportUtil.insertExportDBDetsIntoDCMExport(zuid, exportId, zsoId);
		HashMap<String, String[]> inputs = new HashMap<>();
		inputs.put("DCMEXPORTUSERINFOID", new String[] {String.valueOf(exportId), "java.lang.String"});
		inputs.put("ZUID", new String[] {String.valueOf(zuid), "java.lang.String"});
		Long schedule = ZDBSchedulerUtil.updateScheduleWithAddtnlParams(zsoId.toString(), String.class.getName(), ZDBSchedulerUtil.getOneTimeSchedulerName(60000), DCMConstants.ZDB_DCEXPORT_SCH_DETAILS,
				true, null, inputs, false, null, "analytics.onpremise.default");
		try
		{
			ScheduledRun.fire(schedule);
			fail("the export has no file store to zip its workspaces from");
		}
		catch (Exception expected)
		{
		}
		return exportId;
	}
}
