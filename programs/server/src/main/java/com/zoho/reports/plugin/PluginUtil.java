package com.zoho.reports.plugin;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.payments.ZDBTrialUser;

/** Trial mails of the ServiceNow plugin's users. */
public class PluginUtil implements PluginConstants
{
	/** Drops the user's pending trial reminder and, unless removing, sets the next one afterMillis from now. */
	public static void updatePluginTrialMailSchedule(long zuId, long afterMillis, boolean remove) throws Exception
	{
		ZDBSchedulerUtil.updateSchedule(String.valueOf(zuId), "none", TRIAL_MAIL_TASK_DETAILS, zuId);
		if (!remove)
		{
			ZDBSchedulerUtil.updateSchedule(String.valueOf(zuId), ZDBTrialUser.getSchedulerExpTimeStr(afterMillis), TRIAL_MAIL_TASK_DETAILS, zuId);
		}
	}

	/** Mails the user the trial mail of the kind ("reminder", "endtrial"), with the days the trial has left. */
	public static void sendTrialMail(long zuId, ZDBRequest req, String kind, int daysLeft) throws Exception
	{
		String key = "zrpt.plugin.trialmail." + kind;
		String subject = I18NAPI.get(req).f(key + ".sub", daysLeft);
		String message = I18NAPI.get(req).f(key + ".body", ZDBZIDUtil.getFullName(zuId), daysLeft, ZDBTrialUser.getExpiryDate(daysLeft));
		ZDBTrialUser.mailer(req, subject, message, ZDBZIDUtil.getEmailIdFromZUID(zuId, req, false), true);
	}
}
