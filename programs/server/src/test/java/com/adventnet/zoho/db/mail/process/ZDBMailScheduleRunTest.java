package com.adventnet.zoho.db.mail.process;

import static com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest.GUEST;
import static com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest.OWNER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.mail.ZDBMailScheduleAction;
import com.adventnet.zoho.db.mail.ZDBMailScheduleSettings;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.view.ScreensTest;
import com.adventnet.zoho.db.restapi.resource.ZRAPIResourceTest;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jakarta.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mail schedules with share criteria fired as the scheduler fires them: the run chain of the mail process. */
public class ZDBMailScheduleRunTest
{
	private static long dbId;
	private static GreenMail mailbox;

	@BeforeClass
	public static void start() throws Exception
	{
		ScheduledRun.start();
		ZRAPIResourceTest.signUpWithWorkspace();
		dbId = ZRAPIResourceTest.workspaceId;
		// The licence library's stand-in has no licence to give: the tries begin behind the licence, with the plan
		// stored for the owner where the licence would give its own (the mail run asks whether the owner's plan is free).
		Field generalUtil = APIFactoryProvider.class.getDeclaredField("generalUtil");
		generalUtil.setAccessible(true);
		generalUtil.set(null, new ScreensTest.StoredPlan());
		ReportAPITestSupport.freePlan(OWNER);
		// As the server's start does: its address from its settings.
		APIFactoryProvider.getZRGeneralUtil().handleAliasUrl();
		// The guest has signed in once and is a user of the workspace.
		ZRAPIResourceTest.request(GUEST, new HashMap<String, String>());
		SQLQueryAPI.execute("INSERT INTO ZDBUserList (DBID, STATUS, ZUID, SHAREDBY_ZUID, EMAILID, ZAID) VALUES (" + dbId + ", 1, " + GUEST + ", " + OWNER + ", 'guest@example.com', '-1')", null);
		// The installation's mail settings, pointing at a mail server of the test.
		mailbox = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mailbox.start();
		ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[32]));
		SQLQueryAPI.execute("DELETE FROM ZROPMAILCONFIG", null);
		SQLQueryAPI.execute("INSERT INTO ZROPMAILCONFIG (HOST, PORT, ISSSL, ISTLS, AUTHREQUIRED, USERNAME, PASSWORD, ADMINEMAIL, MODE, AUTHTYPE, USEUSEREMAIL) VALUES ('127.0.0.1', "
				+ mailbox.getSmtp().getPort() + ", false, false, false, 'mailer', '" + EARUtil.encrypt("secret") + "', 'reports@zaop.com', 'smtp', 'basic', 'false')", null);
		OPMailUtil.removeMailServerPropsFromCache();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		SQLQueryAPI.execute("DELETE FROM ZROPMAILCONFIG", null);
		OPMailUtil.removeMailServerPropsFromCache();
		mailbox.stop();
	}

	/** A schedule of the Orders table with share criteria, made as the schedule form makes it. */
	private static Long schedule(String name, String... emailIds) throws Exception
	{
		Long instanceId = ZDBMailScheduleAction.updateSchedule(dbId + "_" + name, String.class.getName(), "09,00_daily", ZDBMailScheduleAction.MAIL_SCHEDULE_TASK_DETAILS, true, OWNER, "UTC");
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("EXPORTTYPE", new String[] {"CSV"});
		params.put("MULTIVIEW", new String[] {"false"});
		params.put("OBJID", new String[] {String.valueOf(ZRAPIResourceTest.viewId)});
		params.put("OUTFILE", new String[] {"Orders"});
		params.put("WHICHVIEW", new String[] {"SHEET"});
		params.put("APPLYSHARECRITERIA", new String[] {"true"});
		params.put("BCC", emailIds);
		HttpServletRequest request = ZRAPIResourceTest.request(OWNER, new HashMap<String, String>());
		HttpServletRequest form = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getParameterNames": return Collections.enumeration(params.keySet());
				case "getParameterMap": return params;
				case "getParameterValues": return params.get(args[0]);
				case "getParameter": return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
				default: return method.invoke(request, args);
			}
		});
		ZDBMailScheduleSettings.addMailScheduleProps(new ZDBRequestHttpImpl(form), instanceId, dbId, name, false, null);
		return instanceId;
	}

	private static Long oneTimeSchedule(String name) throws Exception
	{
		return (Long) SQLQueryAPI.getFirstValue("SELECT INSTANCE_ID FROM ZDBMailSchedule WHERE DBID = " + dbId + " AND SCHEDULENAME = '" + name + "'", null);
	}

	/** The runs recorded as failed (ZDBMailSchAudit). */
	private static long failedRuns(Long instanceId) throws Exception
	{
		return ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZDBMailSchAudit WHERE INSTANCE_ID = " + instanceId, null)).longValue();
	}

	@Test
	public void makesAOneTimeScheduleForEachReceiver() throws Exception
	{
		// The administrator lets a schedule with share criteria have several receivers.
		ZDBGlobalSettings.addSettings("share.fc.max.email.count", "5");
		Long instanceId = schedule("Shared", "owner@example.com", "guest@example.com");
		ScheduledRun.fire(instanceId);
		for (String receiver : new String[] {"owner@example.com", "guest@example.com"})
		{
			String name = "Shared_" + receiver;
			Long oneTime = oneTimeSchedule(name);
			assertEquals(receiver, SQLQueryAPI.getFirstValue("SELECT EMAILID FROM ZDBScheduledEmails WHERE INSTANCE_ID = " + oneTime, null));
			assertEquals(ZRAPIResourceTest.viewId, SQLQueryAPI.getFirstValue("SELECT OBJID FROM ZDBMailScheduleObjects WHERE INSTANCE_ID = " + oneTime, null));
			assertEquals("true", SQLQueryAPI.getFirstValue("SELECT OPTVALUE FROM ZDBScheduleEmailOpts WHERE INSTANCE_ID = " + oneTime + " AND OPTNAME = 'APPLYSHARECRITERIA'", null));
			assertEquals(oneTime, ZDBSchedulerUtil.getInstanceId("ZDBMailScheduleTask", dbId + "_" + name, "MAILSCHVAR"));
		}
		// The next run replaces each receiver's one-time schedule.
		Long first = oneTimeSchedule("Shared_guest@example.com");
		ScheduledRun.fire(instanceId);
		assertEquals(1L, ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZDBMailSchedule WHERE DBID = " + dbId + " AND SCHEDULENAME = 'Shared_guest@example.com'", null)).longValue());
		assertNull(SQLQueryAPI.getFirstValue("SELECT INSTANCE_ID FROM ZDBMailSchedule WHERE INSTANCE_ID = " + first, null));
	}

	@Test
	public void moreReceiversThanShareCriteriaAllowMakeNoSchedules() throws Exception
	{
		ZDBGlobalSettings.addSettings("share.fc.max.email.count", "1");
		Long instanceId = schedule("Limited", "owner@example.com", "guest@example.com");
		int before = mailbox.getReceivedMessages().length;
		ScheduledRun.fire(instanceId);
		assertNull(oneTimeSchedule("Limited_owner@example.com"));
		assertEquals(1L, failedRuns(instanceId));
		// The failure is mailed to the team's audit address and, as a first warning, to the owner.
		assertTrue(Arrays.stream(mailbox.getReceivedMessages()).skip(before).anyMatch(mail -> GreenMailUtil.getWholeMessage(mail).contains("To: op+admin@zaop.com")));
	}

	/** With one receiver the run itself exports the schedule's view and mails it to him through the installation's mail settings. */
	@Test
	public void aSingleReceiverGetsTheViewMailed() throws Exception
	{
		// The table's rows, as the importer stores them beside its details.
		SQLQueryAPI.execute("CREATE TABLE IF NOT EXISTS " + SQLQueryAPI.getFirstValue("SELECT t.TABLE_NAME FROM ZDBTable z JOIN TableDetails t ON t.TABLE_ID = z.ID WHERE z.OBJID = "
				+ ZRAPIResourceTest.viewId, null) + " (__ZDBID BIGINT)", null);
		int before = mailbox.getReceivedMessages().length;
		Long instanceId = schedule("Single", "owner@example.com");
		ScheduledRun.fire(instanceId);
		MimeMessage mail = mailbox.getReceivedMessages()[before];
		assertEquals("owner@example.com", mail.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getWholeMessage(mail).contains("Orders.csv"));
		assertEquals(0L, failedRuns(instanceId));
	}
}
