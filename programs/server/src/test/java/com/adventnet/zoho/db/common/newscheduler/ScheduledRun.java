package com.adventnet.zoho.db.common.newscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.taskengine.Task;
import com.adventnet.zoho.db.onpremise.server.schedulers.ZropJobBean;
import com.adventnet.zoho.db.onpremise.server.schedulers.ZropJobUtil;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.service.ServerTestSupport;
import com.zoho.sas.container.AppResources;

/**
 * For the tasks' tests: fires a schedule once as the scheduler does when its time comes, with the
 * task class stored for the schedule and the schedule's and task's ids.
 */
public final class ScheduledRun
{
	private ScheduledRun()
	{
	}

	/** The database layer, with the settings the scheduled tasks read: the default task pool, the system accounts and the column store's grid; then the settings and domains as the start loads them. */
	public static void start() throws Exception
	{
		System.setProperty("zr.task.threadpoolname", "analytics.onpremise.default");
		System.setProperty("SUPPORT_ZUID", "1");
		System.setProperty("SHAREINFONAMESPACE", "1");
		System.setProperty("coldb.grid.id", "1");
		ServerTestSupport.startDatabaseLayer();
		// As the server's start does: its settings, then the domains.
		String home = AppResources.getProperty("server.home");
		AppResources.setProperty("server.dir", home);
		AppResources.load(null, home + "/conf/app.properties");
		ZDBDomainAPI.init();
	}

	public static void fire(Long instanceId) throws Exception
	{
		ZropJobBean job = ZropJobUtil.fetchZropJob(instanceId);
		String className = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), job.taskId, 0)).getRow("TaskEngine_Task").getString("CLASS_NAME");
		Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
		task.executeTask(new com.adventnet.taskengine.TaskContext(job.scheduleId, job.taskId));
	}
}
