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
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.onpremise.ha.HATask;
import com.adventnet.zoho.db.onpremise.ha.OPHAUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.scalability.PGTuningTask;
import com.adventnet.zoho.db.util.EARUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

	/**
	 * HA switched on (the framework's setting) on a single installation: the primary sees no standby replicating, so the first check
	 * mails the administrator that the standby is down and leaves the lock file; the next check, with the lock in place, mails nothing.
	 */
	@Test
	public void haCheckWithoutAStandbyReportsItDownOnce() throws Exception
	{
		orgUser(7300, "ha-admin@example.com", "admin", 7201);
		GreenMail mailbox = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mailbox.start();
		Field haEnabled = OPHAUtil.class.getDeclaredField("isHAEnabled");
		haEnabled.setAccessible(true);
		try
		{
			ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[16]));
			SQLQueryAPI.execute("INSERT INTO ZROPMAILCONFIG (HOST, PORT, ISSSL, ISTLS, AUTHREQUIRED, USERNAME, PASSWORD, ADMINEMAIL, MODE, AUTHTYPE, USEUSEREMAIL) VALUES ('127.0.0.1', "
					+ mailbox.getSmtp().getPort() + ", false, false, false, 'mailer', '" + EARUtil.encrypt("secret") + "', 'reports@zaop.com', 'smtp', 'basic', 'false')", null);
			OPMailUtil.removeMailServerPropsFromCache();
			haEnabled.set(null, true);
			HATask.standbyDownLockFile.delete();
			fire("HATask", HATask.class);
			assertEquals(1, mailbox.getReceivedMessages().length);
			assertEquals("ha-admin@example.com", mailbox.getReceivedMessages()[0].getAllRecipients()[0].toString());
			assertTrue(HATask.standbyDownLockFile.exists());
			fire("HATask", HATask.class);
			assertEquals(1, mailbox.getReceivedMessages().length);
		}
		finally
		{
			haEnabled.set(null, false);
			HATask.standbyDownLockFile.delete();
			SQLQueryAPI.execute("DELETE FROM ZROPMAILCONFIG", null);
			OPMailUtil.isMailSettingsConfigured = false;
			OPMailUtil.removeMailServerPropsFromCache();
			mailbox.stop();
		}
	}

	/** Where the server's setting comes from: "default", or "configuration file" once ALTER SYSTEM's value is loaded. */
	private static String setting(String name) throws Exception
	{
		return (String) SQLQueryAPI.getFirstValue("SELECT source FROM pg_settings WHERE name = '" + name + "'", null);
	}

	/**
	 * The PostgreSQL tuning writes the tuned values with ALTER SYSTEM and reloads the configuration: a reloadable one (work_mem) is in
	 * force at once. Needs ALTER SYSTEM on the tuned parameters and pg_reload_conf() granted to the database user (CI grants them);
	 * the values are reset afterwards.
	 */
	@Test
	public void pgTuningAltersAndReloadsTheServerSettings() throws Exception
	{
		List<String> tuned = List.of("shared_buffers", "work_mem", "maintenance_work_mem", "wal_buffers", "checkpoint_completion_target", "effective_cache_size",
				"default_statistics_target", "min_wal_size", "max_wal_size", "effective_io_concurrency", "max_worker_processes", "max_parallel_workers_per_gather");
		Assume.assumeTrue("ALTER SYSTEM not granted", (Boolean) SQLQueryAPI.getFirstValue("SELECT has_parameter_privilege('work_mem', 'ALTER SYSTEM') AND has_function_privilege('pg_reload_conf()', 'EXECUTE')", null));
		try
		{
			fire("PGTuningTask", PGTuningTask.class);
			Thread.sleep(500);
			assertEquals("configuration file", setting("work_mem"));
		}
		finally
		{
			for (String name : tuned)
			{
				SQLQueryAPI.execute("ALTER SYSTEM RESET " + name, null);
			}
			SQLQueryAPI.execute("SELECT pg_reload_conf()", null);
		}
		Thread.sleep(500);
		assertEquals("default", setting("work_mem"));
	}
}
