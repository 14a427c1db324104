package com.adventnet.zoho.db.onpremise.server.pregen;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.pregen.PregenQueueApi.QueueJobRequest;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.framework.server.scheduler.ZRAbstractSchedulerUtil;
import com.adventnet.zoho.db.onpremise.server.schedulers.ZropJobUtil;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OPPregenQueueCleanerTaskTest
{
	private static Long cluster;
	private static Long instanceId;
	private final OPPregenQueueApi queue = new OPPregenQueueApi();
	private final long now = System.currentTimeMillis();

	@BeforeClass
	public static void scheduleCleaner() throws Exception
	{
		ScheduledRun.start();
		OPPregenSchedulerUtil.addPreGenTasksIfAbsent();
		String clusterId = String.valueOf(APIFactoryProvider.getThreadLocalAPI().getDBMasterId());
		instanceId = ZDBSchedulerUtil.getInstanceId(OPPregenQueueCleanerTask.TASK_NAME, clusterId, OPPregenQueueCleanerTask.CLUSTER_ID_VAR);
		assertNotNull(instanceId);
		cluster = Long.valueOf(clusterId);
	}

	@Test
	public void removesExpiredQueueEntries() throws Exception
	{
		ZDBSchedulerUtil.enableOrDisableSchedule(instanceId, true);
		queue.addToQueue(new QueueJobRequest(cluster, 1, "expired-view", "{}", now - 120000, 60L));
		queue.addToQueue(new QueueJobRequest(cluster, 1, "live-view", "{}", now, 600L));
		queue.addToQueue(new QueueJobRequest(cluster, 1, "no-expiry-view", "{}", now - 120000, null));

		ScheduledRun.fire(instanceId);

		assertFalse(queue.isJobInQueue(cluster, 1, "expired-view"));
		assertTrue(queue.isJobInQueue(cluster, 1, "live-view"));
		assertTrue(queue.isJobInQueue(cluster, 1, "no-expiry-view"));
	}

	@Test
	public void aDisabledScheduleRunsNothing() throws Exception
	{
		ZDBSchedulerUtil.enableOrDisableSchedule(instanceId, false);
		queue.addToQueue(new QueueJobRequest(cluster, 2, "expired-chart", "{}", now - 120000, 60L));
		ScheduledRun.fire(instanceId);
		assertTrue(queue.isJobInQueue(cluster, 2, "expired-chart"));
	}

	@Test
	public void aJobWithoutItsTaskDataIsTakenOffTheScheduler() throws Exception
	{
		Long stale = ZDBSchedulerUtil.addNewZROPScheduleinTxn("StalePregenQueueCleaner", OPPregenQueueCleanerTask.class.getName(), "5_Minutes");
		ZRAbstractSchedulerUtil.deleteJobFromOurMetadata(stale, null);
		ScheduledRun.fire(stale);
		assertNull(ZropJobUtil.fetchZropJob(stale));
	}
}
