package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import org.junit.Test;

import java.util.Base64;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The move of queued workspaces to the advanced engines, scheduled by the administrator's action ADVENGINEUSERMOVEMENTTASK and fired as
 * the scheduler fires it: on a single installation the engines' controllers map to no column-store node, so the queued workspace is
 * taken off the queue unmoved and the report lists it as failed; a queued workspace already moved for a time is not moved again.
 */
public class UserMovementTaskTest
{
	@Test
	public void queuedWorkspaceIsTakenAndReportedUnmoved() throws Exception
	{
		ReportAPITestSupport.start();
		System.setProperty("zr.task.threadpoolname", "analytics.onpremise.default");
		GreenMail mailbox = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mailbox.start();
		try
		{
			ZDBGlobalSettings.addSettings("zdb.admin.users", ReportAPITestSupport.admin.getPrimaryEmail());
			ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[16]));
			ZDBGlobalSettings.addSettings("zdb.user.movement.mail", "ops@example.com");
			rows("DELETE FROM ZROPMAILCONFIG RETURNING ID");
			rows("INSERT INTO ZROPMAILCONFIG (HOST, PORT, ISSSL, ISTLS, AUTHREQUIRED, USERNAME, PASSWORD, ADMINEMAIL, MODE, AUTHTYPE, USEUSEREMAIL) VALUES ('127.0.0.1', "
					+ mailbox.getSmtp().getPort() + ", false, false, false, 'mailer', '" + EARUtil.encrypt("secret") + "', 'reports@zaop.com', 'smtp', 'basic', 'false') RETURNING ID");
			OPMailUtil.removeMailServerPropsFromCache();
			String ws = "Moving " + System.nanoTime();
			api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
			String dbId = rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'").get(0).get(0);
			RedisAPI.zadd(RedisConstants.GENERAL, "ADVANCED_ENGINE_MOVEMENT", dbId, System.currentTimeMillis());
			String moved = String.valueOf(System.nanoTime());
			RedisAPI.sadd(RedisConstants.GENERAL, "ADVANCED_ENGINE_MOVEMENTTEMP_MOVED_LIST", moved);
			RedisAPI.zadd(RedisConstants.GENERAL, "ADVANCED_ENGINE_MOVEMENT", moved, System.currentTimeMillis());

			assertEquals("200", api("/ZDBAdminActionMI.ma", "ADVENGINEUSERMOVEMENTTASK", "ZDBACTION", "ADVENGINEUSERMOVEMENTTASK")[0]);
			ScheduledRun.fire(Long.valueOf(rows("SELECT MAX(INSTANCE_ID) FROM ZR_Task_Input WHERE TASK_NAME = 'UserMovementTask'").get(0).get(0)));

			assertFalse(RedisAPI.zrange(RedisConstants.GENERAL, "ADVANCED_ENGINE_MOVEMENT", 0, -1).contains(dbId));
			MimeMessage report = mailbox.getReceivedMessages()[0];
			assertEquals("USER MOVEMENT TO ADVANCED ENGINE TASK STATUS", report.getSubject());
			assertEquals("ops@example.com", report.getAllRecipients()[0].toString());
			Object content = report.getContent();
			String body = content instanceof String ? (String) content : (String) ((Multipart) content).getBodyPart(0).getContent();
			assertTrue(body, body.substring(body.indexOf("Failed/skipped DB list")).contains(dbId));
			assertFalse(body, body.substring(body.indexOf("Failed/skipped DB list"), body.indexOf("Newly added skiplist")).contains(moved));
			RedisAPI.srem(RedisConstants.GENERAL, "ADVANCED_ENGINE_MOVEMENTTEMP_MOVED_LIST", moved);
		}
		finally
		{
			rows("DELETE FROM ZROPMAILCONFIG RETURNING ID");
			OPMailUtil.isMailSettingsConfigured = false;
			OPMailUtil.removeMailServerPropsFromCache();
			mailbox.stop();
			ReportAPITestSupport.stop();
		}
	}
}
