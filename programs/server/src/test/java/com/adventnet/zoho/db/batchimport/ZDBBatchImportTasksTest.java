package com.adventnet.zoho.db.batchimport;

import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** The batch import's tasks (its import, its clean-up), fired as the scheduler fires them. */
public class ZDBBatchImportTasksTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ScheduledRun.start();
		ZRAPIResourceTest.signUpWithWorkspace();
	}

	private static long count(String sql) throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue(sql, null)).longValue();
	}

	@Test
	public void removesTheSyncEntriesOfTheImportAndHandsItsFilesToTheDFSCleanup() throws Exception
	{
		long instanceId = System.nanoTime();
		String impStr = "imp" + instanceId;
		long dfsId = instanceId + 1;
		SQLQueryAPI.execute("INSERT INTO ZDBImportSyncStatus (INSTANCEID, IMPORT_STR, VIEWID, DBID, VIEWNAME, SYNCSTATUS, ZUID) VALUES (" + instanceId + ", '" + impStr + "', -1, 1, 'Orders', 4, 1)", null);
		SQLQueryAPI.execute("INSERT INTO ZDBDFSFileConfig (ID, FILEPATH) VALUES (" + dfsId + ", 'batch/part1.csv')", null);
		SQLQueryAPI.execute("INSERT INTO ZDBImportDFSEntries (IMPORT_STR, DFSID, STATUS) VALUES ('" + impStr + "', " + dfsId + ", 1)", null);
		// Another import's entries stay.
		SQLQueryAPI.execute("INSERT INTO ZDBImportSyncStatus (INSTANCEID, IMPORT_STR, VIEWID, DBID, VIEWNAME, SYNCSTATUS, ZUID) VALUES (" + (instanceId + 2) + ", 'other" + instanceId + "', -1, 1, 'Orders', 1, 1)", null);

		ZDBBatchImportHandler handler = new ZDBBatchImportHandler(instanceId, new ZDBRequestInternalThreadImpl("System Schedule", "internal-user@system.example", null, -2L));
		handler.fetchSyncEntries();
		handler.createCleanupScheduler();
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("ZDBBatchUploadCleanupTask", impStr, "DELIMPSTR"));

		assertEquals(0, count("SELECT COUNT(*) FROM ZDBImportSyncStatus WHERE INSTANCEID = " + instanceId));
		assertEquals(0, count("SELECT COUNT(*) FROM ZDBImportDFSEntries WHERE IMPORT_STR = '" + impStr + "'"));
		assertEquals(1, count("SELECT COUNT(*) FROM ZDBDFSToDBObject WHERE DFSID = " + dfsId + " AND OBJID = -10"));
		assertEquals(1, count("SELECT COUNT(*) FROM ZDBImportSyncStatus WHERE INSTANCEID = " + (instanceId + 2)));
	}

	/** Deleting an import whose sync status is already gone (it completed) answers that it was deleted. */
	@Test
	public void deletingACompletedImportAnswersItsDeletion() throws Exception
	{
		java.io.StringWriter out = new java.io.StringWriter();
		BatchImportUtil.deleteImportScheduler(System.nanoTime(), 1L, new java.io.PrintWriter(out));
		assertEquals("Import Process deleted successfully", new org.json.JSONObject(out.toString()).getString("MESSAGE"));
	}

	@Test
	public void importThatFindsAnotherImportOfItsTableRunningFailsAndIsCleanedUpLater() throws Exception
	{
		long viewId = ZRAPIResourceTest.viewId;
		String impStr = "imp" + System.nanoTime();
		Long instanceId = DataUploadHandler.createOneTimeScheduler(impStr, ZRAPIResourceTest.OWNER);
		long now = System.currentTimeMillis();
		SQLQueryAPI.execute("INSERT INTO ZDBImportSyncStatus (INSTANCEID, IMPORT_STR, VIEWID, DBID, VIEWNAME, SYNCSTATUS, ZUID, TIMEOFEXEC) VALUES (" + instanceId + ", '" + impStr + "', " + viewId + ", " + ZRAPIResourceTest.workspaceId + ", 'Orders', 1, " + ZRAPIResourceTest.OWNER + ", " + now + ")", null);
		// Another import of the table started a minute ago and still runs; one stuck for four days is dropped.
		SQLQueryAPI.execute("INSERT INTO ZDBImportSyncStatus (INSTANCEID, IMPORT_STR, VIEWID, DBID, VIEWNAME, SYNCSTATUS, ZUID, TIMEOFEXEC) VALUES (" + (instanceId + 1000) + ", 'running" + impStr + "', " + viewId + ", " + ZRAPIResourceTest.workspaceId + ", 'Orders', 1, " + ZRAPIResourceTest.OWNER + ", " + (now - 60000) + ")", null);
		SQLQueryAPI.execute("INSERT INTO ZDBImportSyncStatus (INSTANCEID, IMPORT_STR, VIEWID, DBID, VIEWNAME, SYNCSTATUS, ZUID, TIMEOFEXEC) VALUES (" + (instanceId + 2000) + ", 'stuck" + impStr + "', " + viewId + ", " + ZRAPIResourceTest.workspaceId + ", 'Orders', 1, " + ZRAPIResourceTest.OWNER + ", " + (now - TimeUnit.DAYS.toMillis(4)) + ")", null);
		ZDBGlobalSettings.addSettings("default.batchimport.schedulewaittimeout", "0");
		ZDBGlobalSettings.addSettings("batchimport.anotherimportinprogress.sleeptime", "10");
		try
		{
			ScheduledRun.fire(instanceId);
			fail();
		}
		catch (TaskExecutionException e)
		{
			assertEquals("ANOTHER_IMPORT_IN_PROGRESS", ((ZDBException) e.getCause()).errCode.errorName);
		}
		assertEquals(2, count("SELECT SYNCSTATUS FROM ZDBImportSyncStatus WHERE INSTANCEID = " + instanceId));
		assertNotNull(SQLQueryAPI.getFirstValue("SELECT ERRORMSG FROM ZDBImportSyncStatus WHERE INSTANCEID = " + instanceId, null));
		assertEquals(1, count("SELECT SYNCSTATUS FROM ZDBImportSyncStatus WHERE INSTANCEID = " + (instanceId + 1000)));
		assertEquals(0, count("SELECT COUNT(*) FROM ZDBImportSyncStatus WHERE INSTANCEID = " + (instanceId + 2000)));
		assertNotNull(ZDBSchedulerUtil.getInstanceId("ZDBBatchUploadCleanupTask", impStr, "DELIMPSTR"));
		assertEquals(1, count("SELECT COUNT(*) FROM ZDBImportAudit WHERE OBJID = " + viewId + " AND IMPORT_STR = '" + impStr + "'"));
	}
}
