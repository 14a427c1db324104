package com.zoho.reports.plugin;

import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.payments.ZDBTrialUser;

/**
 * A plugin user's trial reminder: mails the days the trial has left and sets the last reminder for
 * the day before it ends; a user no longer on trial gets no mail and no further reminder.
 */
public class PluginTrialMailTask extends TxnTask implements PluginConstants
{
	@Override
	public void executeTaskInTxn(TaskContext taskContext) throws Exception
	{
		long zuId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext, TRIAL_MAIL_TASK_DETAILS[2]));
		ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(), ZDBSecurityAPI.getEmailId(), "PluginTrialMailTask", zuId);
		int daysLeft = ZDBTrialUser.isTrialUser(zuId, req) ? ZDBTrialUser.getRemainingTrialDays(zuId, req) : 0;
		if (daysLeft <= 0)
		{
			PluginUtil.updatePluginTrialMailSchedule(zuId, 0L, true);
			return;
		}
		PluginUtil.sendTrialMail(zuId, req, "reminder", daysLeft);
		PluginUtil.updatePluginTrialMailSchedule(zuId, (daysLeft - 1) * DAY_MILLIS, daysLeft <= 1);
	}
}
