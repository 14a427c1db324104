/*
 * A scheduled task that removes workspaces from the columnar store according to their configured
 * status flag. executeTask calls deleteWorkspacesFromCOlDB, which reads workspaces with status 7
 * or 6 and passes each one to ColDBWorkspaceConfigManager for deletion. A workspace that fails is
 * logged, the rest are still processed, and the result is false if any workspace failed.
 * addScheduleIfNotExists registers a three-hourly schedule on the columnar thread pool only when
 * no task entry exists yet, and deleteScheduleIfExists removes that schedule by instance id.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.cleanup;

import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColDBUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config.ColDBWorkspaceConfigManager;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.onprem.fw.util.factory.InstanceFactory;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZAOPColDBWorkspaceDeletionTask extends ZRTask {

    private static final Logger LOGGER = Logger.getLogger(ZAOPColDBWorkspaceDeletionTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        try {
            LOGGER.log(Level.INFO, "ColDB workspace deletion task started");
            // The deletion runs inside this log call, and any exception is caught below and not
            // rethrown, so the scheduler always sees a normal finish.
            LOGGER.log(Level.INFO, "ColDB workspace deletion task ended. Status :: {0}", deleteWorkspacesFromCOlDB() ? "Success" : "Failed");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while executing ZAOPColDBWorkspaceDeletionTask", e);
        }
    }

    /**
     * synchronized keeps scheduled runs and direct calls in this JVM from working through the
     * workspace list at the same time.
     */
    public static synchronized boolean deleteWorkspacesFromCOlDB() throws Exception {
        String configuredWorkspacesQuery = SQLQueryAPI.getSQLString("GetConfiguredWorkspaceDetailsByStatusFlag", new Object[][] {
                {"STATUS_FLAGS", new Integer[] {7, 6}}
        });
        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
        ArrayList<Object[]> colStoreDBList = SQLQueryAPI.getAsListOfArray(configuredWorkspacesQuery, adapter);
        boolean isFailed = false;
        for (Object[] dbDet : colStoreDBList) {
            try {
                // Each row holds dbId, zuId and the status flag, in that order.
                Long dbId = (Long) dbDet[0];
                Long zuId = (Long) dbDet[1];
                int statusFlag = InstanceFactory.typecastAndGet(Integer.class, dbDet[2]);
                if (statusFlag == 7) {
                    ColDBWorkspaceConfigManager.getInstance().deleteWorkspace(dbId, zuId, true, false);
                } else if (statusFlag == 6) {
                    // For status 6, the third argument is true only when getDBStatus returns
                    // false; status 7 always passes true.
                    ColDBWorkspaceConfigManager.getInstance().deleteWorkspace(dbId, zuId, !ZAOPColDBUtil.getDBStatus(dbId), false);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while removing workspace from ColStore. DBID :: {0}", dbDet[0]);
                LOGGER.log(Level.SEVERE, "", e);
                // The loop continues after a failure, so a single failure marks the whole run as
                // failed without skipping the other workspaces.
                isFailed = true;
            }
        }
        return !isFailed;
    }

    public static void deleteScheduleIfExists() throws Exception {
        // The lambda runs only when an instance id is found for the task name, so calling this
        // with no schedule present does nothing.
        NullSafeExecutor.acceptIfPresentSafely(
                ZROPInitialSetup.getInstanceIdByTaskName("ZAOPColDBWorkspaceDeletionTask"), (instanceId) -> {
                    ZDBSchedulerUtil.deleteSchedule(instanceId);
                    LOGGER.log(Level.INFO, "ZAOPColDBWorkspaceDeletionTask task deleted successfully");
                });
    }

    public static void addScheduleIfNotExists() throws Exception {
        // The check against ZR_Task_Input stops repeated calls from adding duplicate schedules.
        if (!ZROPInitialSetup.isValuePresent("ZR_Task_Input", "TASK_NAME", "ZAOPColDBWorkspaceDeletionTask")) {
            LOGGER.log(Level.INFO, "Going to updating Scheduler info for ZAOPColDBWorkspaceDeletionTask");
            String[] schedulerDetails = new String[] {"ZAOPColDBWorkspaceDeletionTask",
                    ZAOPColDBWorkspaceDeletionTask.class.getName()};
            MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(schedulerDetails, null, "3_hours", false);
            mjp.setOwnerZuId(-2L);
            OptJobProps ojp = APIFactoryProvider.getOptJobProps();
            ojp.setTxnTimeOut(-1);
            // Pins execution to the columnar task thread pool rather than the scheduler's default
            // pool.
            mjp.setThreadPoolName(ZRNewSchedulerConstants.ZR_TASK_COLUMNARDB_THREADPOOL_NAME);
            ZDBSchedulerUtil.addSchedule(mjp, ojp);
            LOGGER.log(Level.INFO, "Scheduler info updated successfully for ZAOPColDBWorkspaceDeletionTask");
        }
    }
}
