// Stand-in for the maker's task engine.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

/**
 * The scheduler bean: runs the task named in TaskEngine_Task on the schedule named in Schedule
 * (its Periodic or Calendar row), once for each Task_Input row.
 */
public interface Scheduler
{
	/** Admin status of a task input that runs. */
	int ENABLED = 3;
	/** Admin status of a task input that is paused. */
	int DISABLED = 4;

	void scheduleTask(String scheduleName, String taskName, DataObject taskInput, int retryCount, int priority, int txnTimeOut) throws Exception;

	void removeSchedule(Long taskInputId) throws Exception;

	void setTaskInputAdminStatus(long taskInputId, int adminStatus) throws Exception;

	int getTaskInputAdminStatus(long taskInputId) throws Exception;

	void updateSchedule(DataObject scheduleDO) throws Exception;
}
