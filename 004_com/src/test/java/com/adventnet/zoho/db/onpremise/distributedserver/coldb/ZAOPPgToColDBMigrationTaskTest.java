package com.adventnet.zoho.db.onpremise.distributedserver.coldb;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ZAOPPgToColDBMigrationTaskTest
{
	@Test
	public void reactivatesRestoredWorkspacesInTheColumnStore() throws Exception
	{
		ScheduledRun.start();
		long restored = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, MODTIME) VALUES ('Restored', 1, 1, 0) RETURNING ID", null);
		long trashed = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, MODTIME) VALUES ('Trashed', 1, 0, 0) RETURNING ID", null);
		SQLQueryAPI.execute("INSERT INTO ColDBConfiguredWorkspaces (STATUS_FLAG, DBID) VALUES (6, " + restored + "), (6, " + trashed + ")", null);
		SQLQueryAPI.execute("DELETE FROM ZR_Task_Input WHERE TASK_NAME = 'ZAOPPgToColDBMigrationTask'", null);

		ZAOPPgToColDBMigrationTask.addScheduleIfNotExists();
		ScheduledRun.fire(ZROPInitialSetup.getInstanceIdByTaskName("ZAOPPgToColDBMigrationTask"));

		assertEquals(1, ((Number) SQLQueryAPI.getFirstValue("SELECT STATUS_FLAG FROM ColDBConfiguredWorkspaces WHERE DBID = " + restored, null)).intValue());
		assertEquals(6, ((Number) SQLQueryAPI.getFirstValue("SELECT STATUS_FLAG FROM ColDBConfiguredWorkspaces WHERE DBID = " + trashed, null)).intValue());
	}
}
