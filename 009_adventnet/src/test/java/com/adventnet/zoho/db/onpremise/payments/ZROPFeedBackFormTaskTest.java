package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.security.ZDBUserProps;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ZROPFeedBackFormTaskTest
{
	private static User orgUser(long zuid, String email, long zoid)
	{
		User user = new User(zuid, email, email);
		user.setZOID(zoid);
		IAMDirectory.putUser(user);
		return user;
	}

	@Test
	public void showsTheFormToUsersWhoGaveNoFeedback() throws Exception
	{
		ScheduledRun.start();
		long zoid = 7001;
		orgUser(7100, ZROPUtil.PARTNER_ADMIN, zoid);
		orgUser(7101, "asked@example.com", zoid);
		orgUser(7102, "answered@example.com", zoid);
		ZDBUserProps.updateUserProp("FEEDBACK_SUBMITTED", "true", 7102L);

		ZROPInitialSetup.setUp();
		ScheduledRun.fire(ZROPInitialSetup.getInstanceIdByTaskName("ZROPFeedBackFormTask"));

		assertEquals("true", ZDBUserProps.getUserProp("CANSHOW_FEEDBACK", 7101L));
		assertNull(ZDBUserProps.getUserProp("CANSHOW_FEEDBACK", 7102L));
	}
}
