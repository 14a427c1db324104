package com.adventnet.zoho.db.onpremise.scheduler;

import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.User;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.payments.ZROPAMSLicExpiryNotificationTask;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseExpirySchedulerTask;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseViolationCheckSchedulerTask;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ZROPScheduledTasksTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ScheduledRun.start();
	}

	private static void orgUser(long zuid, String email, String loginName, long zoid)
	{
		User user = new User(zuid, email, loginName);
		user.setZOID(zoid);
		IAMDirectory.putUser(user);
	}

	private static void fire(String taskName, Class<?> task) throws Exception
	{
		ScheduledRun.fire(ZDBSchedulerUtil.addNewZROPScheduleinTxn(taskName, task.getName(), "00,00_daily"));
	}

	@Test
	public void showsTheTopBannerToUsersWhoGaveNoFeedback() throws Exception
	{
		long zoid = 7201;
		orgUser(7300, ZROPUtil.PARTNER_ADMIN, "admin", zoid);
		orgUser(7301, "banner@example.com", "banner@example.com", zoid);
		orgUser(7302, "gave@example.com", "gave@example.com", zoid);
		ZDBUserProps.updateUserProp("FEEDBACK_SUBMITTED", "true", 7302L);
		fire("OPTopBannerNotify", OPTopBannerNotifyScheduleTask.class);
		assertEquals("true", ZDBUserProps.getUserProp("show.topbanner.announcement", 7301L));
		assertNull(ZDBUserProps.getUserProp("show.topbanner.announcement", 7302L));
	}

	private static void session(String userId, String ticket, long created, boolean valid) throws Exception
	{
		SQLQueryAPI.execute("DELETE FROM ZDBUSERSESSIONMAP WHERE TICKET = '" + ticket + "'", null);
		SQLQueryAPI.execute("DELETE FROM ZDBSESSIONDETAILS WHERE SESSIONID = 's-" + ticket + "'", null);
		SQLQueryAPI.execute("INSERT INTO ZDBUSERSESSIONMAP (USERID, TICKET, SESSIONID, ISVALID) VALUES ('" + userId + "', '" + ticket + "', 's-" + ticket + "', " + valid + ")", null);
		SQLQueryAPI.execute("INSERT INTO ZDBSESSIONDETAILS (SESSIONID, CREATEDTIME) VALUES ('s-" + ticket + "', " + created + ")", null);
	}

	private static long sessions(String ticket) throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZDBUSERSESSIONMAP m JOIN ZDBSESSIONDETAILS d ON d.SESSIONID = m.SESSIONID WHERE m.TICKET = '" + ticket + "'", null)).longValue();
	}

	@Test
	public void clearsOldPublishedViewSessionsAndInvalidSessions() throws Exception
	{
		long now = System.currentTimeMillis();
		session("-20", "old-visitor", now - 3600000L, true);
		session("-20", "new-visitor", now, true);
		session("7301", "signed-out", now, false);
		session("7301", "signed-in", now - 3600000L, true);
		ZROPInitialSetup.setUp();
		ScheduledRun.fire(ZROPInitialSetup.getInstanceIdByTaskName(ZROPLicenseConstants.ZROP_CV_CLEANUP_TASK_NAME));
		assertEquals(0, sessions("old-visitor"));
		assertEquals(1, sessions("new-visitor"));
		assertEquals(0, sessions("signed-out"));
		assertEquals(1, sessions("signed-in"));
	}

	@Test
	public void licenceTasksChangeNothingUnderTheRefusingLicence() throws Exception
	{
		for (Class<?> task : new Class<?>[] {ZROPAMSLicExpiryNotificationTask.class, ZROPLicenseViolationCheckSchedulerTask.class})
		{
			try
			{
				fire(task.getSimpleName(), task);
				fail(task.getSimpleName() + " ran without a licence");
			}
			catch (TaskExecutionException expected)
			{
			}
		}
		assertEquals("none", ZDBUtil.getZdbSysProbValue("zrop.ams.flag.expiry.notification", "none"));
		fire(ZROPLicenseConstants.ZROP_LIC_EXPIRY_TASK_NAME, ZROPLicenseExpirySchedulerTask.class);
		assertFalse(new File(ZROPLicenseConstants.OLD_LICENSE_PROPERTIES).exists());
	}
}
