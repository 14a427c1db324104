package com.adventnet.zoho.db.delete;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

public class ZROPDBCleaupScheduleTaskTest
{
	private static long count(String sql) throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue(sql, null)).longValue();
	}

	@Test
	public void emptiesTheQueryTablesOfColumnStoreWorkspacesAndDropsOldWorkspaceEntries() throws Exception
	{
		ScheduledRun.start();
		long dbId = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, MODTIME) VALUES ('Sales', 1, 1, 0) RETURNING ID", null);
		long tableId = 990000 + dbId;
		SQLQueryAPI.execute("INSERT INTO ZDBDBObject (NAME, TYPE, DBID, STATUS, TABLEID) VALUES ('Pipeline query', 6, " + dbId + ", 1, " + tableId + ")", null);
		SQLQueryAPI.execute("INSERT INTO ColDBConfiguredWorkspaces (STATUS_FLAG, DBID) VALUES (1, " + dbId + ")", null);
		SQLQueryAPI.execute("CREATE TABLE t_" + tableId + " (AMOUNT BIGINT)", null);
		SQLQueryAPI.execute("INSERT INTO t_" + tableId + " VALUES (1), (2)", null);
		long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(60);
		SQLQueryAPI.execute("INSERT INTO ColDBDeletedWorkspaces (DBID, INSTANCE_ID, DELETED_TIME) VALUES (" + dbId + ", 1, " + old + "), (" + dbId + ", 2, " + System.currentTimeMillis() + ")", null);

		ScheduledRun.fire(ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZROPDBCleaupScheduleTask", ZROPDBCleaupScheduleTask.class.getName(), "03,00_daily"));
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if ("DISK_CLEANUP_THREAD".equals(thread.getName()))
			{
				thread.join(60000);
			}
		}

		assertEquals(0, count("SELECT COUNT(*) FROM t_" + tableId));
		assertEquals(0, count("SELECT COUNT(*) FROM ColDBDeletedWorkspaces WHERE DBID = " + dbId + " AND INSTANCE_ID = 1"));
		assertEquals(1, count("SELECT COUNT(*) FROM ColDBDeletedWorkspaces WHERE DBID = " + dbId + " AND INSTANCE_ID = 2"));
	}
}
