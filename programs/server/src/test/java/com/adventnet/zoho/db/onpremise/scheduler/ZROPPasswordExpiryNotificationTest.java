package com.adventnet.zoho.db.onpremise.scheduler;

import com.adventnet.iam.AuthDomainVOAPI;
import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.PasswordPolicy;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.onpremise.securityconfig.Utils.PasswordExpiryNotificationUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.zoho.accounts.AccountsConstants;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ZROPPasswordExpiryNotificationTest
{
	@Test
	public void remindsUsersWhosePasswordExpiresSoonWhileExpiryIsOn() throws Exception
	{
		ScheduledRun.start();
		long zoid = 7401;
		for (User user : new User[] {new User(7400L, ZROPUtil.PARTNER_ADMIN, "admin"), new User(7402L, "expiring@example.com", "expiring@example.com")})
		{
			user.setZOID(zoid);
			IAMDirectory.putUser(user);
		}
		IAMDirectory.passwordSet(7402);
		PasswordPolicy policy = new PasswordPolicy();
		policy.setPasswordExpiryDays(5);
		new AuthDomainVOAPI().updatePasswordPolicy(String.valueOf(zoid), AccountsConstants.DEFAULT_AUTH_DOMAIN_NAME, policy);
		List<String> mails = new ArrayList<String>();
		Logger.getLogger("com.adventnet.iam.mail").addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				mails.add(record.getMessage());
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		});

		new PasswordExpiryNotificationUtil().handlePasswordNotifySchedule(5);
		ScheduledRun.fire(ZROPInitialSetup.getInstanceIdByTaskName("PasswordExpiryNotification"));
		assertEquals(1, mails.size());
		assertTrue(mails.get(0).contains("To: expiring@example.com"));

		new PasswordExpiryNotificationUtil().handlePasswordNotifySchedule(0);
		assertNull(ZROPInitialSetup.getInstanceIdByTaskName("PasswordExpiryNotification"));
	}
}
