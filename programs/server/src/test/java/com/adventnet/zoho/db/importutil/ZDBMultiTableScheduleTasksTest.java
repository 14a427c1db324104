package com.adventnet.zoho.db.importutil;

import com.adventnet.appcreator.user.CreatorUser;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The workbook's scheduled sync of its tables and its daily reset of the sync-now count, fired as the scheduler fires them. */
public class ZDBMultiTableScheduleTasksTest
{
	private static final long OWNER = 8101L;

	@BeforeClass
	public static void start() throws Exception
	{
		ScheduledRun.start();
		CreatorUser.remember(OWNER, "owner", "owner@example.com");
	}

	private static int value(String column, long workbookId) throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue("SELECT " + column + " FROM ZRMultiTableInfo WHERE WORKBOOKID = " + workbookId, null)).intValue();
	}

	@Test
	public void syncNowCountStartsAgainOnItsDailyRun() throws Exception
	{
		long workbookId = System.nanoTime();
		SQLQueryAPI.execute("INSERT INTO ZRMultiTableInfo (WORKBOOKID, SYNCSTATUS, SYNCNOWCOUNT) VALUES (" + workbookId + ", 5, 3)", null);
		ZDBMultiTableImport.createSyncNowUpdateScheduler(new ZDBRequestInternalThreadImpl("owner", "owner@example.com", null, OWNER), workbookId);
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("MultiTableSyncNowUpdateScheduleTask", String.valueOf(workbookId), "SYNCNOW_WORKBOOKID"));
		assertEquals(0, value("SYNCNOWCOUNT", workbookId));
	}

	@Test
	public void workbookSyncRecordsWhetherEveryTableWasImported() throws Exception
	{
		long emptyWorkbook = System.nanoTime();
		ZDBMultiTableImport.updateSchedule(emptyWorkbook, "10,00_daily", "UTC", OWNER, false, null, null);
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("MultiTableScheduleTask", String.valueOf(emptyWorkbook), "WORKBOOKID"));
		assertEquals(5, value("SYNCSTATUS", emptyWorkbook));

		// A table of the workbook that is gone fails its import: the run is recorded as failed.
		long brokenWorkbook = System.nanoTime();
		SQLQueryAPI.execute("INSERT INTO ZDBImportProps (OBJID, WORKBOOKID) VALUES (" + (-brokenWorkbook) + ", " + brokenWorkbook + ")", null);
		ZDBMultiTableImport.updateSchedule(brokenWorkbook, "10,00_daily", "UTC", OWNER, false, null, null);
		ScheduledRun.fire(ZDBSchedulerUtil.getInstanceId("MultiTableScheduleTask", String.valueOf(brokenWorkbook), "WORKBOOKID"));
		assertEquals(2, value("SYNCSTATUS", brokenWorkbook));
	}
}
