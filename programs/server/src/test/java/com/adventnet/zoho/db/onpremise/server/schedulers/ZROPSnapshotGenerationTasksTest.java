package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** The snapshot tasks of the charts' images, fired as the scheduler fires them. */
public class ZROPSnapshotGenerationTasksTest
{
	private static final long NOW = System.currentTimeMillis();
	private static Long recentItemsTask;
	private static Long mandatoryTask;

	@BeforeClass
	public static void schedule() throws Exception
	{
		ScheduledRun.start();
		recentItemsTask = ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZDBSnapshotGenerationTask", ZDBSnapshotGenerationTask.class.getName(), "02,00_daily");
		mandatoryTask = ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZROPSnapshotMandatoryGenTask", ZROPSnapshotMandatoryGenTask.class.getName(), "03,00_daily");
	}

	@Before
	public void nothingOpened() throws Exception
	{
		SQLQueryAPI.execute("DELETE FROM ZDBRecentItems", null);
		SQLQueryAPI.execute("DELETE FROM ZDBSnapshotQueue", null);
		SQLQueryAPI.execute("DELETE FROM ZDBSnapshotFiles", null);
	}

	private static void opened(long objId, int type, int hoursAgo) throws Exception
	{
		SQLQueryAPI.execute("INSERT INTO ZDBRecentItems (ACCESSEDTIME, OBJID, TYPE, DBID, USER_ZUID) VALUES (" + (NOW - TimeUnit.HOURS.toMillis(hoursAgo)) + ", " + objId + ", " + type + ", 1, 7)", null);
	}

	private static long queued(long objId) throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZDBSnapshotQueue WHERE OBJID = " + objId + " AND ZUID = 7", null)).longValue();
	}

	@Test
	public void queuesTheChartsOpenedInTheLastDayWhoseImageIsOlder() throws Exception
	{
		opened(101, 2, 1);
		opened(102, 2, 1);
		SQLQueryAPI.execute("INSERT INTO ZDBSnapshotFiles (OBJID, PATH, CREATEDTIME) VALUES (102, 'old.png', " + NOW + ")", null);
		opened(103, 2, 30);
		opened(104, 0, 1);
		ScheduledRun.fire(recentItemsTask);
		assertEquals(1, queued(101));
		assertEquals(0, queued(102));
		assertEquals(0, queued(103));
		assertEquals(0, queued(104));
	}

	@Test
	public void mandatoryRunTakesEveryQueuedChartOffTheQueueEvenWhenItCannotBeDrawn() throws Exception
	{
		opened(201, 2, 1);
		SQLQueryAPI.execute("INSERT INTO ZDBSnapshotQueue (ZUID, OBJID, ADDEDTIME) VALUES (7, 202, " + NOW + ")", null);
		ScheduledRun.fire(mandatoryTask);
		assertEquals(0L, ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZDBSnapshotQueue", null)).longValue());
	}
}
