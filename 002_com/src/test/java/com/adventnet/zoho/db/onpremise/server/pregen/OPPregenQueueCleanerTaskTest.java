package com.adventnet.zoho.db.onpremise.server.pregen;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.pregen.PregenQueueApi.QueueJobRequest;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class OPPregenQueueCleanerTaskTest
{
	@BeforeClass
	public static void startDatabase() throws Exception
	{
		ScheduledRun.start();
	}

	@Test
	public void removesExpiredQueueEntries() throws Exception
	{
		OPPregenSchedulerUtil.addPreGenTasksIfAbsent();
		String clusterId = String.valueOf(APIFactoryProvider.getThreadLocalAPI().getDBMasterId());
		Long instanceId = ZDBSchedulerUtil.getInstanceId(OPPregenQueueCleanerTask.TASK_NAME, clusterId, OPPregenQueueCleanerTask.CLUSTER_ID_VAR);
		assertNotNull(instanceId);

		OPPregenQueueApi queue = new OPPregenQueueApi();
		long now = System.currentTimeMillis();
		Long cluster = Long.valueOf(clusterId);
		queue.addToQueue(new QueueJobRequest(cluster, 1, "expired-view", "{}", now - 120000, 60L));
		queue.addToQueue(new QueueJobRequest(cluster, 1, "live-view", "{}", now, 600L));
		queue.addToQueue(new QueueJobRequest(cluster, 1, "no-expiry-view", "{}", now - 120000, null));

		ScheduledRun.fire(instanceId);

		assertFalse(queue.isJobInQueue(cluster, 1, "expired-view"));
		assertTrue(queue.isJobInQueue(cluster, 1, "live-view"));
		assertTrue(queue.isJobInQueue(cluster, 1, "no-expiry-view"));
	}
}
