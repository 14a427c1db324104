package com.adventnet.zoho.db.common.newscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.taskengine.Task;
import com.adventnet.zoho.db.onpremise.server.schedulers.ZropJobBean;
import com.adventnet.zoho.db.onpremise.server.schedulers.ZropJobUtil;

/**
 * For the tasks' tests: fires a schedule once as the scheduler does when its time comes, with the
 * task class stored for the schedule and the schedule's and task's ids.
 */
public final class ScheduledRun
{
	private ScheduledRun()
	{
	}

	public static void fire(Long instanceId) throws Exception
	{
		ZropJobBean job = ZropJobUtil.fetchZropJob(instanceId);
		String className = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), job.taskId, 0)).getRow("TaskEngine_Task").getString("CLASS_NAME");
		Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
		task.executeTask(new com.adventnet.taskengine.TaskContext(job.scheduleId, job.taskId));
	}
}
