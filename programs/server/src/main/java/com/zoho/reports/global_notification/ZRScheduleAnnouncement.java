package com.zoho.reports.global_notification;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

/** Sends a scheduled announcement: its schedule variable is "<announcement id>_SEND_ANNOUNCEMENT". */
public class ZRScheduleAnnouncement extends ZRTask
{
	@Override
	public void executeTask(TaskContext taskContext) throws Exception
	{
		String varVal = ZDBSchedulerUtil.getVarValueForSchedule(taskContext, ZRServiceNotification.SCHEDULE_TASK_DETAILS[2]);
		long announcementId = Long.parseLong(varVal.substring(0, varVal.indexOf('_')));
		SQLQueryAPI.executeUpdate("ZRSendAnnouncement", new Object[][] {{"ID", announcementId}, {"CREATEDTIME", System.currentTimeMillis()}}, null);
	}
}
