package com.adventnet.zoho.db.delete;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

public class DBCleaupSchedulerTest
{
	private static Long instanceId;

	@BeforeClass
	public static void scheduleCleanup() throws Exception
	{
		ScheduledRun.start();
		instanceId = ZDBSchedulerUtil.addNewZROPScheduleinTxn("DBCleaupScheduler", DBCleaupScheduler.class.getName(), "03,00_daily");
	}

	private static long view(int status, int daysAgo) throws Exception
	{
		long time = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo);
		return (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDBObject (NAME, TYPE, DBID, STATUS, LASTMODIFIEDTIME) VALUES ('Sales', 0, 1, " + status + ", " + time + ") RETURNING ID", null);
	}

	private static long count(long viewId) throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZDBDBObject WHERE ID = " + viewId, null)).longValue();
	}

	@Test
	public void removesViewsDeletedLongerAgoThanTheKeepingPeriod() throws Exception
	{
		long old = view(0, 60);
		long recent = view(0, 5);
		long live = view(1, 60);
		ZDBGlobalSettings.addSettings("zdb.delete.status", "true");
		ScheduledRun.fire(instanceId);
		assertEquals(0, count(old));
		assertEquals(1, count(recent));
		assertEquals(1, count(live));
	}
}
