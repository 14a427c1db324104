/*
 * Moves an installation onto a distributed setup with a columnar DB controller. startMigration
 * runs each step in order, and the first exception stops the rest. The steps are: remove three old
 * scheduled tasks, add a gRPC server interceptor, turn on the interceptor property, delete the
 * masterIV and masterKey files, then register or wait for the primary controller node. Last, in
 * one transaction, it writes a controller property and either assigns workspaces to that node or
 * disables the Controller service. doDistributedServerMigration runs this directly and schedules
 * the task if it fails; executeTask is the scheduled run.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.ppm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.OptJobProps;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColDBUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.COLDBService;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.onprem.fw.controller.BundleControllerUtils;
import com.zoho.onprem.fw.controller.ControllerAPI;
import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceManager;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.node.config.ControllerType;
import com.zoho.onprem.fw.deployment.ControllerRegisterContext;
import com.zoho.onprem.fw.pc.core.components.grpc.PCGrpcAPI;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.interceptor.MultiAppServerInterceptor;
import com.zoho.onprem.fw.pc.core.service.ServiceEntity;
import com.zoho.onprem.fw.pc.core.service.ServiceManager;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.ConfFileUpdater;
import com.zoho.onprem.fw.util.ThreadUtils;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.integ.AdapterUtil;

import io.grpc.ServerInterceptor;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Scheduler task class; the static methods also serve as the direct, unscheduled entry point
 * during setup.
 */
public class ZAOPDistributedServerMigrationTask extends ZRTask {

    private static final Logger LOGGER = Logger.getLogger(ZAOPDistributedServerMigrationTask.class.getName());

    /**
     * The exception is logged and not rethrown. The schedule is deleted only as the last step of
     * coldbDataMigration, so a run that fails before then leaves its schedule in place.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        try {
            startMigration(taskContext.getInstanceId());
        } catch (Exception error) {
            LOGGER.log(Level.INFO, "[PC] Exception in ZROPColDBRestoreTask.executeTask", error);
        }
    }

    /**
     * Skipped when ZR_Task_Input already holds a row whose TASK_NAME is this class's simple name.
     * The instance id is null here, so no schedule is deleted after success; on any failure the
     * same work is handed to scheduleMigrationTask.
     */
    public static void doDistributedServerMigration() throws Exception {
        if (!ZROPInitialSetup.isValuePresent("ZR_Task_Input", "TASK_NAME",
                ZAOPDistributedServerMigrationTask.class.getSimpleName())) {
            try {
                startMigration(null);
            } catch (Exception exc) {
                LOGGER.log(Level.INFO, "", exc);
                scheduleMigrationTask();
            }
        }
    }

    /**
     * Each step can be run again: absent tasks and files are tolerated, and the interceptor and
     * the default node are added only when missing.
     */
    private static void startMigration(Long instanceId) throws Exception {
        deleteUnusedTasks();
        configureMultiAppInterceptor();
        setGrpcInterceptorProp();
        deleteExistingEnDeKeyFiles();
        doColDBMigration(instanceId);
    }

    private static void deleteUnusedTasks() throws Exception {
        deleteTaskByTaskName("ZROPColDBWorkspaceDeletionTask");
        deleteTaskByTaskName("ZROPPgToColDBMigrationTask");
        deleteTaskByTaskName("ColDBNodeMonitoringTask");
    }

    /**
     * The instance id for the task name is passed to NullSafeExecutor for schedule deletion. The
     * success message is logged whatever the lookup returned.
     */
    private static void deleteTaskByTaskName(String taskName) throws Exception {
        Long instanceId = ZROPInitialSetup.getInstanceIdByTaskName(taskName);
        NullSafeExecutor.acceptIfPresentSafely(instanceId, scheduleId -> {
            ZDBSchedulerUtil.deleteSchedule(scheduleId);
        });
        LOGGER.log(Level.INFO, "Task has been deleted successfully. TaskName :: {0}", taskName);
    }

    /**
     * Reads grpc_servers.default.global_server_interceptors from grpc_config.json. Only a missing
     * or empty array triggers adding MultiAppServerInterceptor and restarting the "default"
     * server. Any non-empty array counts as already configured, whatever classes it names.
     * getJSONObject throws if grpc_servers or default is absent, which aborts the migration.
     */
    private static void configureMultiAppInterceptor() throws Exception {
        Class<? extends ServerInterceptor> globalInterceptorClass = MultiAppServerInterceptor.class;

        Path grpcConfigPath = PCUtil.getPCConfPath().resolve("GRPC").resolve("grpc_config.json");

        try (BufferedReader br = Files.newBufferedReader(grpcConfigPath);) {
            JSONTokener jk = new JSONTokener(br);
            JSONObject grpcConfigJson = new JSONObject(jk);
            JSONArray interceptors = grpcConfigJson.getJSONObject("grpc_servers").getJSONObject("default").optJSONArray("global_server_interceptors");
            if (Objects.isNull(interceptors) || 0 == interceptors.length()) {
                LOGGER.log(Level.INFO, "[PC] Going to set interceptor Class for analytics server...");
                PCGrpcAPI.INSTANCE().getServerManager().addGlobalInterceptorAndRestart("default", globalInterceptorClass);
                LOGGER.log(Level.INFO, "[PC] Interceptor configured successfully for analytics server...");
            } else {
                LOGGER.log(Level.INFO, "[PC] Interceptor has been already configured successfully for analytics server...");
            }
        }
    }

    /**
     * deleteIfExists makes a missing masterIV or masterKey a no-op rather than an error.
     */
    private static void deleteExistingEnDeKeyFiles() throws Exception {
        LOGGER.log(Level.INFO, "deleting masterIv and masterKey from coldb if exists");
        Path coldbPath = BundleControllerUtils.getColDBPath();
        Files.deleteIfExists(coldbPath.resolve("masterIV"));
        Files.deleteIfExists(coldbPath.resolve("masterKey"));
    }

    /**
     * Writes use.grpc.interceptors=true into two pc_global.properties files: the analytics
     * server's under the PC conf path and the ColDB server's under coldb/conf/PC.
     */
    private static void setGrpcInterceptorProp() {
        LOGGER.log(Level.INFO, "[PC] Going set interceptor prop for Analytics Server ");
        ConfFileUpdater.builder()
                .filePath(PCUtil.getPCConfPath().resolve("pc_global.properties").toString())
                .addProperty("use.grpc.interceptors", Boolean.TRUE.toString())
                .build().doUpdate();

        LOGGER.log(Level.INFO, "[PC] Going set interceptor prop for ColDB Server");
        ConfFileUpdater.builder().filePath(BundleControllerUtils.getColDBPath().resolve("conf").resolve("PC").resolve("pc_global.properties").toString())
                .addProperty("use.grpc.interceptors", Boolean.TRUE.toString())
                .build().doUpdate();
    }

    /**
     * A default node is registered only when no PRIMARY_NODE row exists in ControllerNodeDetails
     * and no serialized registration file exists under the ColDB path. Either existing marker
     * skips registration, but the method still waits for the controller before migrating data.
     */
    private static void doColDBMigration(Long instanceId) throws Exception {
        Optional<ControllerNode> nodeOptional = ControllerAPI.INSTANCE().getNodeService().getNodeConfigManager().get(() -> {
            return new Criteria(Column.getColumn("ControllerNodeDetails", "CONTROLLER_TYPE"), ControllerType.PRIMARY_NODE.getType(), 0);
        });

        if (nodeOptional.isEmpty()) {
            Path serializedPath = BundleControllerUtils.getColDBPath().resolve(ControllerRegisterContext.INSTANCE().getSerializedFileRelativePath());
            if (Files.notExists(serializedPath)) {
                LOGGER.log(Level.INFO, "[PC] Going to register default controller node");
                COLDBService.registerDefaultNode();
            } else {
                LOGGER.log(Level.INFO, "[PC] Default controller is already deployed.");
            }
        } else {
            LOGGER.log(Level.INFO, "[PC] Default controller is already configured.");
        }

        ControllerNode controllerNode = waitAndGetDefaultController();

        ZDBGlobalSettings.initializeZDBGlobalSettings(false, true);
        coldbDataMigration(controllerNode, instanceId);
    }

    /**
     * Polls getPrimaryController until it succeeds or the configured minutes pass, sleeping 3
     * seconds after each failure. With the default "5" the limit is 300000 ms, so there are at
     * most about 100 attempts. A non-integer property value makes parseInt throw before any
     * attempt.
     */
    private static ControllerNode waitAndGetDefaultController() throws Exception {
        int waitTime = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("zaop.coldb.primary.node.get.timeout", "5"));
        long startTime = System.currentTimeMillis();
        long timeLimit = TimeUnit.MINUTES.toMillis(waitTime);
        while (System.currentTimeMillis() - startTime < timeLimit) {
            try {
                // The first successful lookup ends the loop; exceptions are the only retry signal.
                return ZAOPColDBUtil.getPrimaryController();
            } catch (Exception exception) {
                LOGGER.log(Level.INFO, "[PC] Exception Happened while getting controller", exception);
                ThreadUtils.sleepSilently(3L, TimeUnit.SECONDS);
            }
        }
        throw new Exception("[PC] Even after 5-Minutes controller Not registered");
    }

    /**
     * Always stores op.controller.keystore.password.encrypted=true for the node through the
     * controller meta adapter. After that, it either maps workspaces to the node or disables the
     * Controller service, depending on isColDBEnabled.
     */
    private static void restoreColDBMeta(ControllerNode controllerNode) throws Exception {
        LOGGER.log(Level.INFO, "[PC] Restore ColDB Meta Called");
        String sql = SQLQueryAPI.getSQLString(
                "ColDBAdminPropAddQuery",
                new String[][]{
                        {"PROPKEY", "op.controller.keystore.password.encrypted"},
                        {"PROPVALUE", String.valueOf(true)},
                        {"NODEID", controllerNode.getId() + ""}
                },
                true);
        SQLQueryAPI.executeUpdate(sql, ColDBAdminUtil.getColDBControllerMetaAdapter());

        if (isColDBEnabled()) {
            LOGGER.log(Level.INFO, "[PC] Going to Update ColDB Mapping");
            //fetch configured workspaces from resource metadata
            String query = SQLQueryAPI.getSQLString(
                    "GetConfiguredWorkspaceDetailsByStatusFlag",
                    new Object[][]{
                            {"STATUS_FLAGS", new Integer[]{1}}
                    }
            );
            // Workspace ids come from the resource metadata rows whose status flag is 1.
            List<Long> workspaceIds = SQLQueryAPI.getAsList(query, 1, AdapterUtil.getResourceMetaDataAdapter());

            int batchSize = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("ppm.coldb.namespace.mig.default.size", "300"));
            // The set drops duplicate ids, so a repeated workspace is assigned once per batch.
            Set<Long> batch = new HashSet<>(batchSize);
            for (Long workspaceId : workspaceIds) {
                batch.add(workspaceId);
                // The flush happens only once the set grows past batchSize, so each full batch
                // holds batchSize + 1 ids. With the default 300 and 700 ids, batches of 301, 301
                // and 98 are sent. The set is cleared in place by assignWorkspaceToDefaultNode.
                if (batchSize < batch.size()) {
                    assignWorkspaceToDefaultNode(controllerNode.getId(), batch);
                }
            }
            // Sends the remainder; with no configured workspaces the set is empty and the call
            // does nothing.
            assignWorkspaceToDefaultNode(controllerNode.getId(), batch);
        } else {
            LOGGER.log(Level.INFO, "[PC] Going Set ColDB disabled Info");
            Optional<ServiceEntity> entityOptional = ServiceManager.getInstance().getEntityByServiceName("Controller");
            if (entityOptional.isPresent()) {
                // The flag is written to pc_service.conf only when a "Controller" service entity
                // is registered; otherwise the file is left unchanged.
                ConfFileUpdater.builder().propertiesToUpdate(Map.of("Controller.isEnabled", "false")).filePath(PCUtil.getPCConfPath().resolve("pc_service.conf").toAbsolutePath().toString()).build().doUpdate();
            }
        }
    }

    /**
     * The metadata write and the schedule deletion share one new transaction. The deletion is
     * placed after restoreColDBMeta, so an exception there keeps the schedule for another run. A
     * null instanceId, as from the direct call, leaves no schedule to remove.
     */
    private static void coldbDataMigration(ControllerNode controllerNode, Long instanceId) throws Exception {
        TransactionUtil.invokeInNewTransaction(callBackData -> {
            LOGGER.log(Level.INFO, "[PC] Going to restore controller meta.");
            restoreColDBMeta(controllerNode);
            LOGGER.log(Level.INFO, "[PC] Going to Delete Scheduler");
            NullSafeExecutor.acceptIfPresentSafely(instanceId, scheduleId -> {
                ZDBSchedulerUtil.deleteSchedule(scheduleId);
            });
            return true;
        }, null);
        LOGGER.log(Level.INFO, "[PC] Controller metas are restored successfully.");
    }

    /**
     * An empty set skips the node service call. After the assignment, the callback marks the DB
     * config of these workspaces as modified. The set is then cleared so the caller's loop starts
     * its next batch empty.
     */
    private static void assignWorkspaceToDefaultNode(Long nodeId, Set<Long> workspaceIds) throws Exception {
        if (!workspaceIds.isEmpty()) {
            ColDBNamespaceManager.getInstance().assignNamespacesToNode(nodeId, workspaceIds, supplier -> {
                ZDBCacheAPI.setDBConfigModified(workspaceIds.toArray(new Long[0]));
            });
            workspaceIds.clear();
        }
    }

    /**
     * Any property value other than "true" (case-insensitive) disables ColDB; an absent property
     * counts as enabled.
     */
    public static boolean isColDBEnabled() {
        return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zaop.coldb.enabled.build", "true"));
    }

    /**
     * The same ZR_Task_Input guard keeps a second schedule from being created. The job is bound to
     * this class by simple and full name, uses the "2_Minutes" setting and runs in the columnar DB
     * thread pool.
     */
    public static void scheduleMigrationTask() throws Exception {
        if (!ZROPInitialSetup.isValuePresent("ZR_Task_Input", "TASK_NAME",
                ZAOPDistributedServerMigrationTask.class.getSimpleName())) {
            LOGGER.log(Level.INFO, "Going to create ZAOPDistributedServerMigrationTask");
            String[] schedulerDetails = {ZAOPDistributedServerMigrationTask.class.getSimpleName(), ZAOPDistributedServerMigrationTask.class.getName()};
            MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(schedulerDetails, null, "2_Minutes", false);
            mjp.setOwnerZuId(-2L);
            OptJobProps ojp = APIFactoryProvider.getOptJobProps();
            ojp.setTxnTimeOut(-1);
            mjp.setThreadPoolName(ZRNewSchedulerConstants.ZR_TASK_COLUMNARDB_THREADPOOL_NAME);
            ZDBSchedulerUtil.addSchedule(mjp, ojp);
            LOGGER.log(Level.INFO, "ZAOPDistributedServerMigrationTask is created successfully.");
        }
    }
}
