package com.zoho.reports.alert;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;

/** Runs a data alert on its schedule. */
public class AlertSchTask extends ZRTask
{
	@Override
	public void executeTask(TaskContext taskContext) throws Exception
	{
		long alertId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext, AlertConstants.ALERT_SCH_DETAILS[2]));
		AlertUtil.invokeAlert(alertId);
	}
}
