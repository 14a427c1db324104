package com.adventnet.zoho.db.onpremise.distributedserver.coldb.cleanup;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ZAOPColDBWorkspaceDeletionTaskTest
{
	private static long aloneEntries(long dbId) throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ColDBUserAloneDatabase WHERE DBID = " + dbId, null)).longValue();
	}

	@Test
	public void removesTheColumnStoreEntriesOfDeletedAndTrashedWorkspaces() throws Exception
	{
		ScheduledRun.start();
		long deleted = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, MODTIME) VALUES ('Gone', 7901, 0, 0) RETURNING ID", null);
		long trashed = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, MODTIME) VALUES ('Trashed', 7901, 0, 0) RETURNING ID", null);
		long live = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, MODTIME) VALUES ('Live', 7901, 1, 0) RETURNING ID", null);
		SQLQueryAPI.execute("INSERT INTO ColDBConfiguredWorkspaces (STATUS_FLAG, DBID) VALUES (7, " + deleted + "), (6, " + trashed + "), (1, " + live + ")", null);
		SQLQueryAPI.execute("INSERT INTO ColDBUserAloneDatabase (DBID, ZUID, STATUS_FLAG) VALUES (" + deleted + ", 7901, 7), (" + trashed + ", 7901, 6), (" + live + ", 7901, 1)", null);
		SQLQueryAPI.execute("DELETE FROM ZR_Task_Input WHERE TASK_NAME = 'ZAOPColDBWorkspaceDeletionTask'", null);

		ZAOPColDBWorkspaceDeletionTask.addScheduleIfNotExists();
		ScheduledRun.fire(ZROPInitialSetup.getInstanceIdByTaskName("ZAOPColDBWorkspaceDeletionTask"));

		assertEquals(0, aloneEntries(deleted));
		assertEquals(0, aloneEntries(trashed));
		assertEquals(1, aloneEntries(live));
	}
}
