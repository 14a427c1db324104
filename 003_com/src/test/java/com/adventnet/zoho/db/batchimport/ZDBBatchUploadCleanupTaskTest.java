package com.adventnet.zoho.db.batchimport;

import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The clean-up that a batch import schedules for its import string, fired as the scheduler fires it. */
public class ZDBBatchUploadCleanupTaskTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ScheduledRun.start();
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
}
