package com.adventnet.zoho.db.onpremise.qa;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.server.schedulers.ZropJobUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.time.LocalTime;

import org.junit.Test;

/** The daily tasks that the start adds, fired by the scheduler as the start arms them. */
public class ZROPInitialSetupTest
{
	private static long visitorSessions() throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZDBUSERSESSIONMAP WHERE TICKET = 'setup-visitor'", null)).longValue();
	}

	/** The session cleanup and the feedback form are both daily at 00:00: when the cleanup's time comes, it runs and clears an old published view's session. */
	@Test
	public void theSessionCleanupRunsWhenItsScheduleFires() throws Exception
	{
		ScheduledRun.start();
		for (String task : new String[] {"ZROPFeedBackFormTask", ZROPLicenseConstants.ZROP_CV_CLEANUP_TASK_NAME})
		{
			Long earlier = ZROPInitialSetup.getInstanceIdByTaskName(task);
			if (earlier != null)
			{
				ZDBSchedulerUtil.deleteSchedule(earlier);
			}
		}
		SQLQueryAPI.execute("DELETE FROM ZDBUSERSESSIONMAP WHERE TICKET = 'setup-visitor'", null);
		SQLQueryAPI.execute("INSERT INTO ZDBUSERSESSIONMAP (USERID, TICKET, SESSIONID, ISVALID) VALUES ('-20', 'setup-visitor', 's-setup-visitor', true)", null);
		SQLQueryAPI.execute("INSERT INTO ZDBSESSIONDETAILS (SESSIONID, CREATEDTIME) VALUES ('s-setup-visitor', " + (System.currentTimeMillis() - 3600000L) + ")", null);
		ZROPInitialSetup.setUp();

		// The cleanup's schedule is set to fire two seconds from now, as a changed schedule is given to the scheduler.
		DataObject schedule = PersistenceUtil.getSchedule(ZropJobUtil.fetchZropJob(ZROPInitialSetup.getInstanceIdByTaskName(ZROPLicenseConstants.ZROP_CV_CLEANUP_TASK_NAME)).scheduleId, true);
		Row calendar = schedule.getRow("Calendar");
		calendar.set("TIME_OF_DAY", LocalTime.now().toSecondOfDay() + 2);
		schedule.updateRow(calendar);
		new SchedulerBean().updateSchedule(schedule);
		for (int i = 0; i < 40 && visitorSessions() > 0; i++)
		{
			Thread.sleep(250);
		}
		assertEquals(0, visitorSessions());
	}
}
