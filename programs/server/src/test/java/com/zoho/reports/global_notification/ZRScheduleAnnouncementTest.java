package com.zoho.reports.global_notification;

import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import org.json.JSONArray;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ZRScheduleAnnouncementTest
{
	private static int shown(ZDBRequestInternalThreadImpl req, String title) throws Exception
	{
		JSONArray notifications = ZRServiceNotification.getServiceNotifications(req);
		int count = 0;
		for (int i = 0; i < notifications.length(); i++)
		{
			count += title.equals(notifications.getJSONObject(i).getJSONObject("message").optString("title")) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void showsAScheduledAnnouncementWhenItsTimeComes() throws Exception
	{
		ScheduledRun.start();
		String title = "Maintenance " + System.nanoTime();
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("MESSAGE", new String[] {"{\"title\":\"" + title + "\"}"});
		params.put("MUSTREAD", new String[] {"false"});
		params.put("FORALL", new String[] {"true"});
		params.put("FOROWNEDORG", new String[] {"false"});
		params.put("FORTRAILUSERS", new String[] {"false"});
		params.put("SCHEDULED", new String[] {"true"});
		params.put("TIMEZONE", new String[] {"UTC"});
		params.put("SCHPERIOD", new String[] {ZDBSchedulerUtil.getOneTimeSchedulerName(3600000L)});
		ZDBRequestInternalThreadImpl req = new ZDBRequestInternalThreadImpl("Admin", "admin@example.com", null, 1L);
		req.setParameterMap(params);
		ZDBReportClientAPIUtil.sendServiceNotification(req);
		assertEquals(0, shown(req, title));

		Long instanceId = (Long) SQLQueryAPI.getFirstValue("SELECT INSTANCEID FROM ZRAnnouncement ORDER BY ID DESC LIMIT 1", null);
		ScheduledRun.fire(instanceId);
		assertEquals(1, shown(req, title));
		// A one-time schedule is gone once it has run.
		assertNull(ZDBSchedulerUtil.getScheduleTaskContext(instanceId));
	}
}
