// Stand-in for the maker's task engine.
package com.adventnet.taskengine;

/**
 * What the scheduler hands a task for one run: the ids of the schedule and the task that fired.
 */
public class TaskContext
{
	private final Long scheduleID;
	private final Long taskID;

	public TaskContext(Long scheduleID, Long taskID)
	{
		this.scheduleID = scheduleID;
		this.taskID = taskID;
	}

	public Long getScheduleID()
	{
		return scheduleID;
	}

	public Long getTaskID()
	{
		return taskID;
	}
}
