package com.adventnet.zoho.db.onpremise.server.pregen;

import com.adventnet.zoho.db.api.ReportAPITestSupport;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.adventnet.zoho.db.api.ReportAPITestSupport.api;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.path;
import static com.adventnet.zoho.db.api.ReportAPITestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The on-premise pregeneration task, scheduled as the start schedules it, on a workspace whose design the report API changed. */
public class OPPregenTaskTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		ReportAPITestSupport.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		System.clearProperty("redis.pregen.can.enable");
		ReportAPITestSupport.stop();
	}

	/** A column added queues the workspace's search values; switched off, the task leaves the queue as it is; on, it takes the due workspace off it. */
	@Test
	public void takesTheQueuedWorkspacesOffTheQueue() throws Exception
	{
		ZDBGlobalSettings.addSettings("zdb.srl.pregen.delay.minutes", "0");
		String ws = "Pregen " + System.nanoTime();
		api(path(null, null), "CREATEBLANKDB", "ZOHO_DATABASE_NAME", ws);
		api(path(ws, "Orders"), "IMPORT", "ZOHO_IMPORT_TYPE", "APPEND", "ZOHO_AUTO_IDENTIFY", "true", "ZOHO_CREATE_TABLE", "true", "ZOHO_ON_IMPORT_ERROR", "ABORT",
				"ZOHO_IMPORT_DATA", "Region,Amount\nEast,10\n");
		String[] added = api(path(ws, "Orders"), "ADDCOLUMN", "ZOHO_COLUMNNAME", "Note", "ZOHO_DATATYPE", "PLAIN");
		assertEquals(added[1], "200", added[0]);
		String dbId = rows("SELECT ID FROM ZDBDatabase WHERE NAME = '" + ws + "'").get(0).get(0);
		OPPregenSchedulerUtil.addPreGenTasksIfAbsent();
		String cluster = String.valueOf(APIFactoryProvider.getThreadLocalAPI().getDBMasterId());
		Long task = ZDBSchedulerUtil.getInstanceId(OPPregenTask.TASK_NAME, cluster, OPPregenTask.CLUSTER_ID_VAR);
		OPPregenQueueApi queue = new OPPregenQueueApi();
		assertTrue(queue.isJobInQueue(Long.valueOf(cluster), 9, dbId));

		System.setProperty("redis.pregen.can.enable", "false");
		ScheduledRun.fire(task);
		assertTrue(queue.isJobInQueue(Long.valueOf(cluster), 9, dbId));

		System.setProperty("redis.pregen.can.enable", "true");
		ScheduledRun.fire(task);
		assertFalse(queue.isJobInQueue(Long.valueOf(cluster), 9, dbId));
	}
}
