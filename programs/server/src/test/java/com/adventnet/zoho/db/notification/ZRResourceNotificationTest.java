package com.adventnet.zoho.db.notification;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ZRResourceNotificationTest
{
	@Test
	public void dropsTheAlertsOfUsersWhoNoLongerExist() throws Exception
	{
		ScheduledRun.start();
		SQLQueryAPI.execute("DELETE FROM ZRUserNotification", null);
		SQLQueryAPI.execute("INSERT INTO ZRUserNotification (USER_ZUID, THRESHOLD_NAME, THRESHOLD_VALUE) VALUES (7601, 'ALERT_ROW_LIMIT', 80), (7601, 'ALERT_SHAREDUSER_LIMIT', 5)", null);
		ScheduledRun.fire(ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZRResourceNotification", ZRResourceNotification.class.getName(), "1_hours"));
		assertEquals(0L, ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ZRUserNotification WHERE USER_ZUID = 7601", null)).longValue());
	}
}
