/*
 * Scheduled task that moves workspaces onto the columnar store (ColDB) in two steps on each run.
 * It first sets restored workspaces back to active in a separate transaction. It then migrates,
 * one at a time, each workspace id that a named query returns for the primary controller's ColDB
 * instance id. A failure while reactivating workspaces is logged inside that step, so migration
 * still runs. The static helpers at the end add or remove this task's five-minute schedule, and
 * the ColDB service calls them when it switches the engine on or off.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb;

import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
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
    private static final Logger LOGGER = Logger.getLogger(ZAOPPgToColDBMigrationTask.class.getName());
    
    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        try {
            LOGGER.log(Level.INFO, "ColDB workspace migration task started");
            updateStatusForRestoredWorkspaces();
            migrateWorkspaceToColDB();
            LOGGER.log(Level.INFO, "ColDB workspace migration task ended");
        } catch (Exception e) {
            // A failure with exactly this message is logged only at FINER, and every other failure
            // at SEVERE. No exception leaves this method.
            if ("ColDB disabled for this workspace.".equals(e.getMessage())) {
                LOGGER.log(Level.FINER, "", e);
            } else {
                LOGGER.log(Level.SEVERE, "Exception occurred in ZAOPPgToColDBMigrationTask", e);
            }
        }
    }
    
    /**
     * Being static synchronized, calls from the scheduler and any direct callers are serialised on
     * the class. A failure for one workspace is logged and the loop moves on to the next, while a
     * failure before the loop, such as in the id lookup, goes to the caller.
     */
    public static synchronized void migrateWorkspaceToColDB() throws Exception {
        Long instanceId = getInstanceId();
        String sql = SQLQueryAPI.getSQLString("GetWorkspaceIdsToMoveCOlDB", 
                new Object[][] { { "PRIMARY_NODE_INSTANCE_ID", instanceId } });
        ArrayList<Long> dbIds = SQLQueryAPI.getAsList(sql, 1, null);
        for (Long dbId : dbIds) {
            try {
                LOGGER.log(Level.INFO, "is col store ( before movement ) :: {0}",
                    new Object[] {ZDBCacheAPI.getDBConfig(dbId, null).isReadConfiguredInColStore()});
                ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager().moveWorkspaceToColDB(dbId);
                // The cached config is cleared before it is read again, so the second log line
                // shows the state after the move and not the stale cached value.
                ZDBCacheAPI.clearDBConfig(dbId);
                DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, null);
                LOGGER.log(Level.INFO, "is col store enabled for workspace id:{0} :: {1}", new Object[] {dbId, dbConfig.isReadConfiguredInColStore()});
            }catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while migrating workspace. WS-ID :: {0}",dbId);
                LOGGER.log(Level.SEVERE, "",e);
            }
        }
    }

    private static Long getInstanceId() {
        Long instanceId = ZAOPColDBUtil.getPrimaryController().getControllerNodeDetails().getColDBConnectionDetails().getInstanceId();
        // Falls back to -1L when the controller reports no instance id, so the query still gets a
        // value for PRIMARY_NODE_INSTANCE_ID.
        return (Long) NullSafeExecutor.getOrDefault(instanceId, -1L);
    }
    /**
     * The lookup and the status update run in their own new transaction, so they commit apart from
     * the migration that follows. Errors are logged and not rethrown.
     */
    public void updateStatusForRestoredWorkspaces(){
        try {
            TransactionUtil.invokeInNewTransaction(  (TransactionUtil.TransactionalWork<Boolean>) callBackData -> {
                String sql = SQLQueryAPI.getSQLString("GetRestoredWorkspaces");
                ArrayList<Long> dbIds = SQLQueryAPI.getAsList(sql, 1, AdapterUtil.getResourceMetaDataAdapter());
                // The update is skipped when no restored workspaces are found, so it never runs
                // with an empty DBIDS list.
                if (!dbIds.isEmpty()) {
                    ZAOPPgToColDBMigrationTask.activateRestoredWorkspaces(dbIds);
                }
                return true;
            }, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating status to active for restored workspaces", e);
        }
    }
    public static void activateRestoredWorkspaces(List<Long> dbIds) throws Exception {
        // All given workspaces get the same ASSIGNED_TIME, the current epoch milliseconds, in one
        // update statement.
        String sql = SQLQueryAPI.getSQLString("UpdateQueryToSetStatusAsActive", new Object[][] {
            { "DBIDS", dbIds }, { "ASSIGNED_TIME", System.currentTimeMillis() } });
        SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter());
        LOGGER.log(Level.INFO, "Status updated to active for restored workspaces. WS List - > {0}", new Object[] {dbIds});
    }
    
    public static void deleteScheduleIfExists() throws Exception {
        // The schedule instance is looked up by the task's simple class name, and it is deleted
        // only when such an instance exists.
        NullSafeExecutor.acceptIfPresentSafely(ZROPInitialSetup.getInstanceIdByTaskName(ZAOPPgToColDBMigrationTask.class.getSimpleName()), instanceId -> {
            ZDBSchedulerUtil.deleteSchedule(instanceId);
            LOGGER.log(Level.INFO, "ZAOPPgToColDBMigrationTask task deleted successfully");
        });
    }

    public static void addScheduleIfNotExists() throws Exception {
        // Adding the schedule is guarded by a row in ZR_Task_Input with this task name, so
        // repeated calls add it at most once.
        if(!ZROPInitialSetup.isValuePresent("ZR_Task_Input", "TASK_NAME", ZAOPPgToColDBMigrationTask.class.getSimpleName())){
            LOGGER.log(Level.INFO, "Going to updating Scheduler info for ZAOPPgToColDBMigrationTask");
            String[] schedulerDetails = new String[]{ZAOPPgToColDBMigrationTask.class.getSimpleName(), ZAOPPgToColDBMigrationTask.class.getName()};
            // Runs every "5_Minutes" under owner -2, with a transaction timeout of -1, on the
            // columnar task thread pool.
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
