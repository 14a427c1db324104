package com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.tasks;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config.metrics.ColDBWorkSpaceSize;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config.metrics.ColDBWorkspaceSizeManager;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ColDBWorkspaceSizeTaskTest
{
	@Test
	public void recordsTheSizeOfEachColumnStoreWorkspace() throws Exception
	{
		ScheduledRun.start();
		long dbId = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, MODTIME) VALUES ('Sales', 1, 1, 0) RETURNING ID", null);
		long objId = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDBObject (NAME, TYPE, DBID, STATUS) VALUES ('Deals', 0, " + dbId + ", 1) RETURNING ID", null);
		long tableId = (Long) SQLQueryAPI.getFirstValue("INSERT INTO TableDetails (TABLE_NAME, DISPLAY_NAME) VALUES ('sizes_" + dbId + "', 'Deals') RETURNING TABLE_ID", null);
		SQLQueryAPI.execute("INSERT INTO ZDBTable (ID, OBJID) VALUES (" + tableId + ", " + objId + ")", null);
		SQLQueryAPI.execute("CREATE TABLE sizes_" + dbId + " AS SELECT g AS AMOUNT FROM generate_series(1, 1000) g", null);
		SQLQueryAPI.execute("INSERT INTO ColDBConfiguredWorkspaces (STATUS_FLAG, DBID) VALUES (1, " + dbId + ")", null);
		SQLQueryAPI.execute("DELETE FROM ZR_Task_Input WHERE TASK_NAME = 'ColDBWorkspaceSizeTask'", null);

		ColDBWorkspaceSizeTask.addScheduleIfNotExists();
		ScheduledRun.fire(ZROPInitialSetup.getInstanceIdByTaskName("ColDBWorkspaceSizeTask"));

		long recorded = 0;
		for (ColDBWorkSpaceSize size : ColDBWorkspaceSizeManager.INSTANCE().getMetricManager().getAll())
		{
			if (size.getWorkspaceId() == dbId)
			{
				recorded++;
				assertTrue(size.getWorkspaceSize() > 0);
			}
		}
		assertEquals(1, recorded);
	}
}
