// Stand-in for the maker's task engine.
package com.adventnet.taskengine;

/**
 * A job the scheduler runs: executeTask is called with the schedule and task of the run.
 */
public interface Task
{
	void executeTask(TaskContext taskContext) throws TaskExecutionException;

	void stopTask();
}
