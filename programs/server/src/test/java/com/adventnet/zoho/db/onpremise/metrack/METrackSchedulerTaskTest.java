package com.adventnet.zoho.db.onpremise.metrack;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.onpremise.metrack.util.METrackUtil;
import com.adventnet.zoho.db.onpremise.migration.OPMigrationHandler6110;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import java.util.Properties;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Usage tracking's daily task, scheduled by the 6110 upgrade step and fired as the scheduler fires it. */
public class METrackSchedulerTaskTest
{
	@Test
	public void theUpgradeKeepsOneDailyScheduleWhoseRunSendsNothingWithoutATrackingServer() throws Exception
	{
		ScheduledRun.start();
		OPMigrationHandler6110.getInstance().doMigration();
		// A second run of the step replaces the schedule.
		OPMigrationHandler6110.getInstance().doMigration();
		assertEquals(1L, ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZR_Task_Input WHERE TASK_NAME = 'METrackSchdulerTask'", null)).longValue());
		ScheduledRun.fire((Long) SQLQueryAPI.getFirstValue("SELECT INSTANCE_ID FROM ZR_Task_Input WHERE TASK_NAME = 'METrackSchdulerTask'", null));
		// No answer came back, so the next run still pushes all the base data.
		assertEquals("none", ZDBUtil.getZdbSysProbValue("zrop.metrack.latest.response", "none"));
		assertEquals("true", ZDBUtil.getZdbSysProbValue("zrop.metrack.push.all.base.data", "true"));
	}

	@Test
	public void theTaskProxyTakesTheHttpHostWhereOnlyTheHttpsPortIsSet() throws Exception
	{
		String[][] props = {{"http.proxyHost", "proxy.local"}, {"https.proxyPort", "3128"}, {"https.proxyUser", "user"}, {"https.proxyPassword", "secret"}};
		try
		{
			for (String[] prop : props)
			{
				System.setProperty(prop[0], prop[1]);
			}
			Properties proxy = METrackUtil.getProxyProps();
			assertEquals("proxy.local", proxy.getProperty("host"));
			assertEquals("3128", proxy.getProperty("port"));
		}
		finally
		{
			for (String[] prop : props)
			{
				System.clearProperty(prop[0]);
			}
		}
	}
}
