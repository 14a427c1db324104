package com.adventnet.zoho.db.onpremise.distributedserver.coldb;

import com.adventnet.zoho.db.common.newscheduler.ScheduledRun;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.cleanup.ZAOPColDBWorkspaceDeletionTask;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ppm.ZAOPDistributedServerMigrationTask;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.onprem.fw.controller.BundleControllerUtils;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.interceptor.MultiAppServerInterceptor;
import com.zoho.onprem.fw.pc.util.PCUtil;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ZAOPPgToColDBMigrationTaskTest
{
	@Test
	public void reactivatesRestoredWorkspacesInTheColumnStore() throws Exception
	{
		ScheduledRun.start();
		long restored = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, MODTIME) VALUES ('Restored', 1, 1, 0) RETURNING ID", null);
		long trashed = (Long) SQLQueryAPI.getFirstValue("INSERT INTO ZDBDatabase (NAME, OWNER_ZUID, STATUS, MODTIME) VALUES ('Trashed', 1, 0, 0) RETURNING ID", null);
		SQLQueryAPI.execute("INSERT INTO ColDBConfiguredWorkspaces (STATUS_FLAG, DBID) VALUES (6, " + restored + "), (6, " + trashed + ")", null);
		SQLQueryAPI.execute("DELETE FROM ZR_Task_Input WHERE TASK_NAME = 'ZAOPPgToColDBMigrationTask'", null);

		ZAOPPgToColDBMigrationTask.addScheduleIfNotExists();
		ScheduledRun.fire(ZROPInitialSetup.getInstanceIdByTaskName("ZAOPPgToColDBMigrationTask"));

		assertEquals(1, ((Number) SQLQueryAPI.getFirstValue("SELECT STATUS_FLAG FROM ColDBConfiguredWorkspaces WHERE DBID = " + restored, null)).intValue());
		assertEquals(6, ((Number) SQLQueryAPI.getFirstValue("SELECT STATUS_FLAG FROM ColDBConfiguredWorkspaces WHERE DBID = " + trashed, null)).intValue());
	}

	/**
	 * The move to the distributed layout on a single installation, scheduled as its failed inline run schedules it: the single
	 * node's tasks are removed and gRPC interceptors switched on for both servers; no database node is registered on a single
	 * installation, so the controller can't be registered: nothing is assigned and the schedule stays for the next try.
	 */
	@Test
	public void distributedServerMigrationStopsWithoutADatabaseNode() throws Exception
	{
		ScheduledRun.start();
		SQLQueryAPI.execute("DELETE FROM ZR_Task_Input WHERE TASK_NAME IN ('ZAOPDistributedServerMigrationTask', 'ZROPColDBWorkspaceDeletionTask')", null);
		ZDBSchedulerUtil.addNewZROPScheduleinTxn("ZROPColDBWorkspaceDeletionTask", ZAOPColDBWorkspaceDeletionTask.class.getName(), "02,00_daily");
		// The run changes the server home's settings (its own and the bundled controller's): they are put back afterwards.
		Path grpc = PCUtil.getPCConfPath().resolve("GRPC/grpc_config.json");
		Path global = PCUtil.getPCConfPath().resolve("pc_global.properties");
		byte[] grpcBefore = Files.readAllBytes(grpc);
		byte[] globalBefore = Files.exists(global) ? Files.readAllBytes(global) : null;
		try
		{
			ZAOPDistributedServerMigrationTask.scheduleMigrationTask();
			Long schedule = ZROPInitialSetup.getInstanceIdByTaskName("ZAOPDistributedServerMigrationTask");
			ScheduledRun.fire(schedule);

			assertNull(ZROPInitialSetup.getInstanceIdByTaskName("ZROPColDBWorkspaceDeletionTask"));
			assertTrue(new String(Files.readAllBytes(grpc)).contains(MultiAppServerInterceptor.class.getName()));
			for (Path settings : new Path[] {PCUtil.getPCConfPath(), BundleControllerUtils.getColDBPath().resolve("conf/PC")})
			{
				Properties props = new Properties();
				props.load(Files.newBufferedReader(settings.resolve("pc_global.properties")));
				assertEquals("true", props.getProperty("use.grpc.interceptors"));
			}
			assertEquals(schedule, ZROPInitialSetup.getInstanceIdByTaskName("ZAOPDistributedServerMigrationTask"));
			assertEquals(0L, ((Number) SQLQueryAPI.getFirstValue("SELECT COUNT(*) FROM ColDBProps WHERE PROPKEY = 'op.controller.keystore.password.encrypted'", null)).longValue());
		}
		finally
		{
			Files.write(grpc, grpcBefore);
			if (globalBefore == null)
			{
				Files.deleteIfExists(global);
			}
			else
			{
				Files.write(global, globalBefore);
			}
			Files.deleteIfExists(BundleControllerUtils.getColDBPath().resolve("conf/PC/pc_global.properties"));
		}
	}
}
