package com.adventnet.zoho.db.delete;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.mail.ZDBMailScheduleAction;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DBCleaupSchedulerTest
{
	private static Long instanceId;
	private static long dbId;

	@BeforeClass
	public static void scheduleCleanup() throws Exception
	{
		ScheduledRun.start();
		instanceId = ZDBSchedulerUtil.addNewZROPScheduleinTxn("DBCleaupScheduler", DBCleaupScheduler.class.getName(), "03,00_daily");
		dbId = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, MODTIME) VALUES ('Sales', 1, 1, 0) RETURNING ID", null);
	}

	private static long view(int status, int daysAgo) throws Exception
	{
		long time = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo);
		return (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDBObject (NAME, TYPE, DBID, STATUS, LASTMODIFIEDTIME) VALUES ('Sales', 0, " + dbId + ", " + status + ", " + time + ") RETURNING ID", null);
	}

	private static boolean exists(String table, String column, long id) throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = " + id, null)).longValue() > 0;
	}

	private static Long mailSchedule(long... viewIds) throws Exception
	{
		Long mailInstance = ZDBMailScheduleAction.updateSchedule(dbId + "_Weekly " + viewIds.length, String.class.getName(), "09,00_daily", ZDBMailScheduleAction.MAIL_SCHEDULE_TASK_DETAILS, true, 1L, null);
		for (long viewId : viewIds)
		{
			SQLQueryAPI.execute("INSERT INTO ZDBMailScheduleObjects (INSTANCE_ID, OBJID, SEQUENCE) VALUES (" + mailInstance + ", " + viewId + ", 1)", null);
		}
		return mailInstance;
	}

	@Test
	public void removesViewsDeletedLongerAgoThanTheKeepingPeriodWithTheirMailSchedules() throws Exception
	{
		long old = view(0, 60);
		long recent = view(0, 5);
		long live = view(1, 60);
		Long oldOnly = mailSchedule(old);
		Long withLive = mailSchedule(old, live);
		ZDBGlobalSettings.addSettings("zdb.delete.status", "true");
		ScheduledRun.fire(instanceId);
		assertFalse(exists("ZDBDBObject", "ID", old));
		assertTrue(exists("ZDBDBObject", "ID", recent));
		assertTrue(exists("ZDBDBObject", "ID", live));
		assertFalse(exists("ZR_Task_Input", "INSTANCE_ID", oldOnly));
		assertFalse(exists("ZDBMailScheduleObjects", "INSTANCE_ID", oldOnly));
		assertTrue(exists("ZR_Task_Input", "INSTANCE_ID", withLive));
	}

	@Test
	public void removesNothingWhileDeletingIsOff() throws Exception
	{
		long old = view(0, 60);
		ZDBGlobalSettings.addSettings("zdb.delete.status", "false");
		ScheduledRun.fire(instanceId);
		assertTrue(exists("ZDBDBObject", "ID", old));
	}
}
