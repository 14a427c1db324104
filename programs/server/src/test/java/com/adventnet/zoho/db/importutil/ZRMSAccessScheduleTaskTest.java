package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ZRMSAccessScheduleTaskTest
{
	@Test
	public void recordsAFailedSyncWhenATableOfTheFileCannotBeImported() throws Exception
	{
		ScheduledRun.start();
		long accessDbId = System.currentTimeMillis();
		SQLQueryAPI.execute("INSERT INTO ZDBImportProps (OBJID, MSACCESSDBID, MSACCESSTABLENAME) VALUES (" + (accessDbId + 1) + ", " + accessDbId + ", 'Orders')", null);
		ZRMSAccessDatabaseAction.updateSchedule(accessDbId, ZDBSchedulerUtil.getOneTimeSchedulerName(3600000L), null, 1L, false, null, null);
		Long instanceId = (Long) SQLQueryAPI.getFirstValue("SELECT INSTANCE_ID FROM ZR_Default_Task_Input WHERE VARIABLE_NAME = 'MSACCESSDBID' AND VARIABLE_VALUE = '" + accessDbId + "'", null);

		ScheduledRun.fire(instanceId);

		assertEquals(2, ((Number) ZRMSAccessDatabaseAction.getSyncDetails(accessDbId)[0]).intValue());
	}
}
