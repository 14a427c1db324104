package com.zoho.reports.plugin;

/** Settings of the ServiceNow plugin's users. */
public interface PluginConstants
{
	long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/** When the first trial reminder goes out, after the trial starts. */
	long TRIAL_SCHEDULE_1 = 10 * DAY_MILLIS;

	/** The trial reminder schedule: task name, task class and the schedule variable holding the user's id. */
	String[] TRIAL_MAIL_TASK_DETAILS = {"PluginTrialMailTask", PluginTrialMailTask.class.getName(), "PLUGINTRIALZUID"};
}
