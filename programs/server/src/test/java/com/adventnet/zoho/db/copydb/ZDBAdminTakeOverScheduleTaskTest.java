package com.adventnet.zoho.db.copydb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.integ.ZDBAdminTakeOverHandler;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.service.ZDBService;
import com.adventnet.zoho.db.util.EARUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.admin;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.apiAs;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The administrator's take-over of a member's workspace, scheduled by the administration action and fired as the scheduler fires it. */
public class ZDBAdminTakeOverScheduleTaskTest
{
	private static final long BOB = 9802;
	private static GreenMail mailbox;

	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
		ReportAPITestSupport.freePlan(BOB);
		System.setProperty("zr.task.threadpoolname", "analytics.onpremise.default");
		System.setProperty("zdb.ear.key", java.util.Base64.getEncoder().encodeToString(new byte[32]));
		// The installation's mail settings point at a mailbox on this machine, where both users are told of the take-over.
		mailbox = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mailbox.start();
		rows("INSERT INTO ZROPMAILCONFIG (HOST, PORT, ISSSL, ISTLS, AUTHREQUIRED, USERNAME, PASSWORD, ADMINEMAIL, MODE, AUTHTYPE, USEUSEREMAIL) VALUES ('127.0.0.1', "
				+ mailbox.getSmtp().getPort() + ", false, false, false, 'mailer', '" + EARUtil.encrypt("secret") + "', 'reports@zaop.com', 'smtp', 'basic', 'false') RETURNING ID");
		OPMailUtil.removeMailServerPropsFromCache();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		rows("DELETE FROM ZROPMAILCONFIG RETURNING ID");
		OPMailUtil.isMailSettingsConfigured = false;
		OPMailUtil.removeMailServerPropsFromCache();
		mailbox.stop();
		ReportAPITestSupport.stop();
	}

	private static String[] asBob(String path, String action, String... params) throws Exception
	{
		return apiAs(BOB, "Bob", "bob@example.com", path, action, params);
	}

	/** The web app's start (the services of conf/services.conf) has marked the server started. */
	@Test
	public void serverIsMarkedStarted()
	{
		assertTrue(ZDBService.isServerStarted());
	}

	/** Bob's workspace, its take-over allowed, is scheduled for the administrator under its copy key; fired, the copy with its rows is the administrator's, Bob's is deleted and both are mailed. */
	@Test
	public void scheduledTakeOverCopiesTheWorkspaceToTheCaller() throws Exception
	{
		String ws = "Handed " + System.nanoTime(), bobs = "/api/bob%40example.com/" + ws.replace(" ", "%20");
		long dbId = new JSONObject(asBob("/api/bob%40example.com", "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws)[1]).getJSONObject("response").getJSONObject("result").getLong("dbid");
		asBob(bobs + "/Sales", "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT", "ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\n");
		String key = new JSONObject(asBob(bobs, "GETCOPYDBKEY")[1]).getJSONObject("response").getJSONObject("result").getString("copydbkey");
		AdminAction.addDBProps("ENABLE_ADMINTAKEOVER", "true", dbId, null);

		String[] scheduled = api("/ZDBAdminActionMI.ma", "ADMINTAKEOVER", "ZDBACTION", "ADMINTAKEOVER", "DBTOCOPY", String.valueOf(dbId), "ZOHO_COPY_DB_KEY", key);
		assertEquals("Admin Take-over successfully scheduled!", scheduled[1].trim());
		String instance = rows("SELECT INSTANCE_ID FROM ZR_Default_Task_Input WHERE VARIABLE_NAME = 'ADMINTAKEOVER_DETAILS' AND VARIABLE_VALUE LIKE '" + dbId + "\\_%'").get(0).get(0);
		ScheduledRun.fire(Long.valueOf(instance));

		assertEquals(List.of(List.of(String.valueOf(admin.getZUID()), "1")), rows("SELECT OWNER_ZUID, STATUS FROM ZDBDatabase WHERE ID <> " + dbId + " AND NAME = '" + ws + "'"));
		assertEquals("0", rows("SELECT STATUS FROM ZDBDatabase WHERE ID = " + dbId).get(0).get(0));
		assertEquals("Region,Amount\nEast,10\n", api(path(ws, "Sales"), "EXPORT", "ZOHO_OUTPUT_FORMAT", "CSV")[1].replace("\r\n", "\n"));
		List<String> told = new java.util.ArrayList<>();
		for (MimeMessage m : mailbox.getReceivedMessages())
		{
			told.add(m.getAllRecipients()[0].toString());
		}
		assertEquals(Arrays.asList(admin.getPrimaryEmail(), "bob@example.com"), told);
	}

	/** The administrator takes over his own workspace under a new name: the copy is registered among the shared databases, as his. */
	@Test
	public void takeOverByItsOwnAdministratorRegistersTheCopy() throws Exception
	{
		String ws = "Kept " + System.nanoTime();
		long dbId = new JSONObject(api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws)[1]).getJSONObject("response").getJSONObject("result").getLong("dbid");
		IAMUtil.setCurrentUser(admin);
		ZDBAdminTakeOverHandler handler = new ZDBAdminTakeOverHandler(dbId, null);
		handler.takeOver(new ZDBRequestInternalThreadImpl(admin.getFullName(), admin.getPrimaryEmail(), "ADMINTAKEOVER", admin.getZUID()), ws + " copy");
		assertEquals(List.of(List.of(ws + " copy", String.valueOf(admin.getZUID()))), rows("SELECT NAME, OWNER_ZUID FROM ZDBSharedDatabase WHERE ID = " + handler.newDBId));
	}
}
