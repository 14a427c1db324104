package com.adventnet.zoho.db.redis;

import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.Test;

import java.util.Base64;

import static org.junit.Assert.assertEquals;

/**
 * The advanced engine's downgrade, scheduled by its own updateSchedulerInfo (nothing in the code calls it) and fired as the
 * scheduler fires it: on a single installation its second phase finds nothing downgraded and mails its report.
 */
public class AutoDowngradeTaskTest
{
	@Test
	public void downgradePhaseMailsItsReport() throws Exception
	{
		ScheduledRun.start();
		// The installation's administrator, the mail's sender.
		IAMDirectory.putUser(new User(7400L, "admin@zaop.com", "admin"));
		GreenMail mailbox = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mailbox.start();
		try
		{
			ZDBGlobalSettings.addSettings("zdb.ear.key", Base64.getEncoder().encodeToString(new byte[16]));
			ZDBGlobalSettings.addSettings("zdb.user.movement.mail", "ops@example.com");
			SQLQueryAPI.execute("DELETE FROM ZROPMAILCONFIG", null);
			SQLQueryAPI.execute("INSERT INTO ZROPMAILCONFIG (HOST, PORT, ISSSL, ISTLS, AUTHREQUIRED, USERNAME, PASSWORD, ADMINEMAIL, MODE, AUTHTYPE, USEUSEREMAIL) VALUES ('127.0.0.1', "
					+ mailbox.getSmtp().getPort() + ", false, false, false, 'mailer', '" + EARUtil.encrypt("secret") + "', 'reports@zaop.com', 'smtp', 'basic', 'false')", null);
			OPMailUtil.removeMailServerPropsFromCache();
			AutoDowngradeTask.updateSchedulerInfo();
			Long instanceId = ((Number) SQLQueryAPI.getFirstValue("SELECT MAX(t.INSTANCE_ID) FROM ZR_Task_Input t JOIN ZR_Default_Task_Input d ON d.INSTANCE_ID = t.INSTANCE_ID"
					+ " WHERE t.TASK_NAME = 'AutoDowngradeTask' AND d.VARIABLE_VALUE = 'DOWNGRADE_COLDB'", null)).longValue();
			ScheduledRun.fire(instanceId);
			assertEquals(1, mailbox.getReceivedMessages().length);
			assertEquals("ADVANCED ENGINE DOWNGRADE TASK STATUS", mailbox.getReceivedMessages()[0].getSubject());
			assertEquals("ops@example.com", mailbox.getReceivedMessages()[0].getAllRecipients()[0].toString());
		}
		finally
		{
			SQLQueryAPI.execute("DELETE FROM ZROPMAILCONFIG", null);
			OPMailUtil.isMailSettingsConfigured = false;
			OPMailUtil.removeMailServerPropsFromCache();
			mailbox.stop();
		}
	}
}
