package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.onpremise.OnPremRequests;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ZROPFeedBackFormTaskTest
{
	private static User orgUser(long zuid, String email, String loginName, long zoid)
	{
		User user = new User(zuid, email, loginName);
		user.setZOID(zoid);
		IAMDirectory.putUser(user);
		return user;
	}

	@Test
	public void showsTheFormToUsersWhoGaveNoFeedback() throws Exception
	{
		ScheduledRun.start();
		long zoid = 7001;
		// The partner org: the hidden partner admin's, or where the accounts service is a build of its own (no accounts module), the org of the user "admin".
		orgUser(7100, ZROPUtil.PARTNER_ADMIN, "admin", zoid);
		orgUser(7101, "asked@example.com", "asked@example.com", zoid);
		orgUser(7102, "answered@example.com", "answered@example.com", zoid);
		for (long zuid : new long[] {7101, 7102})
		{
			OnPremRequests.update("DELETE FROM ZDBUserProps WHERE USER_ZUID = ? AND PROPNAME = 'CANSHOW_FEEDBACK'", zuid);
			RedisAPI.hdel(RedisConstants.CRITICAL, ZDBUserProps.constructRedisKey(zuid), "CANSHOW_FEEDBACK");
		}
		ZDBUserProps.updateUserProp("FEEDBACK_SUBMITTED", "true", 7102L);

		ZROPInitialSetup.setUp();
		ScheduledRun.fire(ZROPInitialSetup.getInstanceIdByTaskName("ZROPFeedBackFormTask"));

		assertEquals("true", ZDBUserProps.getUserProp("CANSHOW_FEEDBACK", 7101L));
		assertNull(ZDBUserProps.getUserProp("CANSHOW_FEEDBACK", 7102L));
	}
}
