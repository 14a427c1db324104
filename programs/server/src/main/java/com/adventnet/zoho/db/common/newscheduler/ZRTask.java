package com.adventnet.zoho.db.common.newscheduler;

/**
 * Base of the server's scheduled tasks: the scheduler runs a ZTask, which finds the job's
 * TaskContext and hands it to executeTask.
 */
public abstract class ZRTask extends ZTask {

	@Override
	public void runTask(TaskContext taskContext) throws Exception {
		executeTask(taskContext);
	}

	public abstract void executeTask(TaskContext taskContext) throws Exception;
}
