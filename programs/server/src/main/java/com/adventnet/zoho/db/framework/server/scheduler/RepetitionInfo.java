package com.adventnet.zoho.db.framework.server.scheduler;

import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;

/**
 * A schedule's repetition, read from its repetition name (see AbstractRepInfo for the forms),
 * and the scheduler's hooks for creating and removing repetitions.
 */
public interface RepetitionInfo extends ZRNewSchedulerConstants
{
	String[] validateRefInfoStr(String repetitionName);

	RepetitionInfo getRepInfoObj(String repetitionName);

	String createRepetionAndReturnRepName(Long instanceId, OptCalendarProps optionalCalendarProps) throws Exception;

	String getJobType();

	String getRepType();

	String getRepFreq();

	Long getTimeOfExecution();

	int getPeriodic_timePeriodInSecs();

	Long getCalendar_execTime();

	int[] getCalendar_daysOfWeek();

	int[] getCalendar_weeksOfMonth();

	int[] getCalendar_datesOfMonth();

	int[] getCalendar_monthsOfYear();

	boolean getReverseOrderForDate();

	Integer getCalendar_skipFreq();

	void createCalendarRepetition(String repetitionName, OptCalendarProps optionalCalendarProps) throws Exception;

	void createPeriodicRepetition(String repeatCount, boolean addZsoidToRepeatCount) throws Exception;

	void setCalendarFreq(String repFreq);

	String getCalendarFreq();

	void deleteRepetitionName(String repetitionName, boolean raiseException) throws Exception;

	void setThreadPoolName(String threadPoolName);

	String getThreadPoolName();
}
