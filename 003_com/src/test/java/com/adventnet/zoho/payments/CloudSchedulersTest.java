package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The hosted service's scheduled tasks, fired as the scheduler fires them. */
public class CloudSchedulersTest
{
	private static final long DAY = 24 * 3600 * 1000L;

	@BeforeClass
	public static void start() throws Exception
	{
		ScheduledRun.start();
		// One database cluster with one user schema: this database.
		SQLQueryAPI.execute("DELETE FROM SASUserSchema", null);
		SQLQueryAPI.execute("DELETE FROM SASDBCluster", null);
		Long clusterId = (Long) SQLQueryAPI.getFirstValue("INSERT INTO SASDBCluster (IPADDRESS) VALUES ('127.0.0.1') RETURNING ID", null);
		SQLQueryAPI.execute("INSERT INTO SASUserSchema (CLUSTERID, SCHEMANAME, USERNAME, PASSWORD) VALUES (" + clusterId + ", 'public', 'zdb', 'zdb')", null);
	}

	private static void fire(Class<?> task) throws Exception
	{
		ScheduledRun.fire(ZDBSchedulerUtil.addNewZROPScheduleinTxn(task.getSimpleName(), task.getName(), "00,00_daily"));
	}

	private static void request(long zuid, long time) throws Exception
	{
		SQLQueryAPI.execute("INSERT INTO ZDBUserAPIRequestFrequency (OWNER_ZUID, API_ID, REQTIMESTAMP, ROWSPROCESSED, UNITS) VALUES (" + zuid + ", 3, " + time + ", 10, 0.5)", null);
	}

	private static long count(String sql) throws Exception
	{
		Object value = SQLQueryAPI.getFirstValue(sql, null);
		return value == null ? 0 : ((Number) value).longValue();
	}

	@Test
	public void apiRequestsOfEarlierDaysAreFoldedIntoTheDailySummary() throws Exception
	{
		SQLQueryAPI.execute("DELETE FROM ZDBUserAPIRequestFrequency WHERE OWNER_ZUID IN (9501, 9502)", null);
		SQLQueryAPI.execute("DELETE FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID IN (9501, 9502)", null);
		long now = System.currentTimeMillis();
		request(9501, now - DAY);
		request(9501, now - DAY);
		request(9502, now - DAY);
		request(9501, now);
		fire(ZDBAPIFrequencySummaryScheduler.class);
		assertEquals(2, count("SELECT SUM(REQCOUNT) FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID = 9501"));
		assertEquals(1, count("SELECT SUM(REQCOUNT) FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID = 9502"));
		assertEquals(1, count("SELECT COUNT(*) FROM ZDBUserAPIRequestFrequency WHERE OWNER_ZUID = 9501"));
		// A request of that day that comes later adds to the day's count.
		request(9501, now - DAY);
		fire(ZDBAPIFrequencySummaryScheduler.class);
		assertEquals(1, count("SELECT COUNT(*) FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID = 9501"));
		assertEquals(3, count("SELECT SUM(REQCOUNT) FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID = 9501"));
		assertEquals(30, count("SELECT SUM(ROWSPROCESSED) FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID = 9501"));
		assertEquals(15, count("SELECT SUM(UNITS) * 10 FROM ZDBAPIFrequencySummary WHERE OWNER_ZUID = 9501"));
	}
}
