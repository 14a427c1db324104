/*
 * Scheduled task whose run first sets restored workspaces to active in a new transaction, then
 * moves the workspaces listed for the primary controller's instance into the columnar store.
 * addScheduleIfNotExists registers the task on a "5_Minutes" schedule in the columnar thread pool
 * when no task input row exists for it, and deleteScheduleIfExists removes the schedule. A failure
 * for one workspace is logged and the loop moves on. A failure of a whole run is logged and never
 * thrown to the scheduler.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb;

import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.reports.integ.AdapterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZAOPPgToColDBMigrationTask extends ZRTask {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(ZAOPPgToColDBMigrationTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        try {
            LOGGER.log(Level.INFO, "ColDB workspace migration task started");
            updateStatusForRestoredWorkspaces();
            ZAOPPgToColDBMigrationTask.migrateWorkspaceToColDB();
            LOGGER.log(Level.INFO, "ColDB workspace migration task ended");
        } catch (Exception e) {
            // An exception with the message "ColDB disabled for this workspace." is logged only at
            // FINER. Any other exception is logged as SEVERE.
            if ("ColDB disabled for this workspace.".equals(e.getMessage())) {
                LOGGER.log(Level.FINER, "", e);
            } else {
                LOGGER.log(Level.SEVERE, "Exception occurred in ZAOPPgToColDBMigrationTask", e);
            }
        }
    }

    /**
     * Synchronized on the class, so a scheduled run and a direct call never migrate at the same
     * time. Each workspace migrates inside its own try, so one failure does not stop the rest of
     * the list.
     */
    public synchronized static void migrateWorkspaceToColDB() throws Exception {
        Long instanceId = getInstanceId();
        String sql = SQLQueryAPI.getSQLString("GetWorkspaceIdsToMoveCOlDB", new Object[][] { { "PRIMARY_NODE_INSTANCE_ID", instanceId } });
        ArrayList<Long> dbIds = SQLQueryAPI.getAsList(sql, 1, null);
        for (Long dbId : dbIds) {
            try {
                ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager().moveWorkspaceToColDB(dbId);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while migrating workspace. WS-ID :: {0}", dbId);
                LOGGER.log(Level.SEVERE, "", e);
            }
        }
    }

    private static Long getInstanceId() {
        Long instanceId = ZAOPColDBUtil.getPrimaryController().getControllerNodeDetails().getColDBConnectionDetails().getInstanceId();
        // A missing instance ID becomes -1, so the query parameter is never null.
        instanceId = NullSafeExecutor.getOrDefault(instanceId, -1L);
        return instanceId;
    }

    public void updateStatusForRestoredWorkspaces() {
        try {
            // The lookup and the update run together in one new transaction. Any exception is
            // logged here and not rethrown, so executeTask still goes on to the migration step.
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                String sql = SQLQueryAPI.getSQLString("GetRestoredWorkspaces");
                ArrayList<Long> dbIds = SQLQueryAPI.getAsList(sql, 1, AdapterUtil.getResourceMetaDataAdapter());
                // Skips the update when nothing was restored, so the update query never receives
                // an empty ID list.
                if (!dbIds.isEmpty()) {
                    activateRestoredWorkspaces(dbIds);
                }
                return true;
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating status to active for restored workspaces", e);
        }
    }

    public static void activateRestoredWorkspaces(List<Long> dbIds) throws Exception {
        // Sets every given ID active in a single update and stamps the assigned time with the
        // current epoch milliseconds.
        String sql = SQLQueryAPI.getSQLString("UpdateQueryToSetStatusAsActive", new Object[][] { { "DBIDS", dbIds }, {"ASSIGNED_TIME", System.currentTimeMillis()}});
        SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter());
        LOGGER.log(Level.INFO, "Status updated to active for restored workspaces. WS List - > {0}", dbIds.toArray());
    }

    public static void deleteScheduleIfExists() throws Exception {
        // Deletes the schedule only when an instance ID is found for this task name. Otherwise
        // nothing happens.
        NullSafeExecutor.acceptIfPresentSafely(ZROPInitialSetup.getInstanceIdByTaskName("ZAOPPgToColDBMigrationTask"), (instanceId) -> {
            ZDBSchedulerUtil.deleteSchedule(instanceId);
            LOGGER.log(Level.INFO, "ZAOPPgToColDBMigrationTask task deleted successfully");
        });
    }

    public static void addScheduleIfNotExists() throws Exception {
        // The check for an existing ZR_Task_Input row with this task name means repeated calls
        // register at most one schedule.
        if (!ZROPInitialSetup.isValuePresent("ZR_Task_Input", "TASK_NAME", "ZAOPPgToColDBMigrationTask")) {
            LOGGER.log(Level.INFO, "Going to updating Scheduler info for ZAOPPgToColDBMigrationTask");
            String[] schedulerDetails = { "ZAOPPgToColDBMigrationTask", ZAOPPgToColDBMigrationTask.class.getName() };
            MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(schedulerDetails, null, "5_Minutes", false);
            mjp.setOwnerZuId(-2L);
            OptJobProps ojp = APIFactoryProvider.getOptJobProps();
            ojp.setTxnTimeOut(-1);
            mjp.setThreadPoolName(ZRNewSchedulerConstants.ZR_TASK_COLUMNARDB_THREADPOOL_NAME);
            ZDBSchedulerUtil.addSchedule(mjp, ojp);
            LOGGER.log(Level.INFO, "Scheduler info updated successfully for ZAOPPgToColDBMigrationTask");
        }
    }
}
