/*
 * Lifecycle service that starts, switches and cleans up the columnar database engine. On a cold
 * start it only inserts the default controller row and registers the default node. Otherwise a
 * block handed to the primary executor enables or disables ColDB inside one transaction. It then
 * removes the resync lock, queues template workspace deletion and starts the cleanup thread. State
 * is shared across restarts through system properties: the engine-active flag decides whether a
 * start is a first switch, and the cleanup mode tells the cleanup thread what work is pending.
 * stop() ends that thread and may stop the bundled controller.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColDBUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPColumnarService;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.ZAOPPgToColDBMigrationTask;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.cleanup.ZAOPCDCCleanupTask;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.cleanup.ZAOPColDBWorkspaceDeletionTask;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.action.ControllerConfigManager;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.config.ColDBWorkspaceConfigManager;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.workspace.tasks.ColDBWorkspaceSizeTask;
import com.adventnet.zoho.db.onpremise.ha.action.HAConstants;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.onprem.fw.controller.BundleControllerUtils;
import com.zoho.onprem.fw.controller.ControllerService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.rdb.DBUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.util.DistExecutor;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.ThreadUtils;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.ColDBSyncStatusFetcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.SystemUtils;

public class COLDBService implements Service {

    /**
     * Stored as "true" or "false". Read with a default of true, so a missing property counts as an
     * active engine.
     */
    public static final String COLDB_ENGINE_ACTIVE_PROP = "zrop.coldb.engine.active.status";
    /**
     * Holds NONE, COLDB_DISABLE or STANDBY_TAKEOVER as a decimal string, for example "2" for
     * STANDBY_TAKEOVER. It is written by the enable and disable paths and read by start and the
     * cleanup thread.
     */
    public static final String COLDB_CLEANUP_MODE_PROP = "zrop.coldb.cleanup.mode";
    public static final String COLDB_TXN_TIMEOUT_FOR_WORKSPACE_CONFIG = "zrop.coldb.txn.timeout.for.workspace.config";
    public static final String COLDB_TXN_TIMEOUT = "zrop.coldb.txn.timeout";
    /**
     * Minutes the cleanup thread waits after a failed pass before it retries, default 5.
     */
    public static final String COLDB_CLEANUP_THREAD_SLEEP_TIME = "zrop.coldb.cleanup.sleep.time";
    public static final String COLDB_CACHE_EXPIRATION_TIME = "zrop.coldb.cache.expiration.time.in.min";
    // Constants
    public static final long DEFAULT_NODE_ID = 1L;
    public static final long DEFAULT_CONTROLLER_ID = 1L;
    public static final long COLDB_ZUID = 104L;
    /**
     * Overwritten with the epoch milliseconds at every call to start().
     */
    public static long colDBServiceStartTime;

    // Possible cleanup states
    public static final int NONE = 0; // Represents when cleanup is not required
    public static final int COLDB_DISABLE = 1; // Represents cleanup for complete cleanup and disable
    public static final int STANDBY_TAKEOVER = 2; // Represents the state when cleanup for only deleted workspaces

    private static final Logger LOGGER = Logger.getLogger(COLDBService.class.getName());

    @Override
    public void create(DataObject serviceDO) throws Exception {
    }

    @Override
    public void start() throws Exception {
        colDBServiceStartTime = System.currentTimeMillis();

        // On a cold start the method returns right after node registration, so no enable or
        // disable switch, cleanup thread, notifier or listener is set up on that start.
        if (PCUtil.isColdStart()) {
            DBNode dbNode = PCAppDistribution.INSTANCE().getPrimaryDBNode();
            DBUtil.execute(dbNode, "INSERT INTO ColDBController VALUES(1, 'Controller-1', 1)");
            registerDefaultNode();
            return;
        }
        DistExecutor.executeIfPrimary(() -> {
            // Enable or disable, the schedule changes and the cleanup-mode writes all commit or
            // fail together, under the ColDB transaction timeout.
            TransactionUtil.invokeInNewTransaction( (TransactionUtil.TransactionalWork) cbd->{
                if (isColDBEnabled()) {
                    BundleControllerUtils.copyMasterKeyAndIvIfNotPresent();
                    enableColStoreDB();
                    final Path cstoreResyncLock = Paths.get(HAConstants.HA_CSTORE_RESYNC_LOCK);
                    // A resync lock file or a pending cleanup mode forces the HA disable. That
                    // path marks every workspace deleted and sets the mode to STANDBY_TAKEOVER,
                    // which also replaces a pending COLDB_DISABLE. The lock is removed once the
                    // transaction commits, so it is handled only once.
                    if (Files.exists(cstoreResyncLock) || Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration(COLDB_CLEANUP_MODE_PROP, String.valueOf(NONE))) != NONE) {
                        disableColStoreDB(true);
                    }
                    // CDC cleanup is started only on the enabled path, after the schedules and the
                    // possible HA disable have been applied.
                    ZAOPCDCCleanupTask.getInstance().startCDCCleanup();
                } else {
                    // With false this changes nothing unless the engine flag still says active, so
                    // a row-store build that never ran ColDB is left alone.
                    disableColStoreDB(false);
                    LOGGER.log(Level.INFO, "[ColDB]: Going to start with Row Store DB");
                }
                LOGGER.log(Level.INFO, "[ColDB]: is ColDB enabled? :: {0}", new Object[]{isColDBEnabled()});
                return true;
            }, null, ZAOPColDBUtil.getTxnTimeout() );
            if (isColDBEnabled()) {
                // If the transaction throws, this line is not reached and the lock file stays for
                // the next start.
                Files.deleteIfExists(Paths.get(HAConstants.HA_CSTORE_RESYNC_LOCK));
            }

            deleteTemplateDBsFormCOlDB();
            // The thread object is one static instance, so this may run once per JVM; a second
            // Thread.start on it throws IllegalThreadStateException.
            CleanupThread.getInstance().start();
        });

        // The notifier and listener are registered only in ColDB-enabled builds. The listener is
        // added only after the bundled controller has answered.
        if (isColDBEnabled()) {
            ZAOPColumnarService.getInstance().getControllerNodeService().getNodeReachabilityChecker().addNotifier(ControllerNodeReachabilityNotifier.getInstance());
            DistExecutor.executeIfPrimary(() -> {
                  awaitBundledControllerStartup();
                  PCServerAPI.getINSTANCE().getEventManager().addListener(ColDBServerListener.getInstance());
            });
        }
    }

    private static boolean isColDBEngineActive() {
        // Example: after registerDefaultNode on a cold start the flag is "false", so the next
        // enabled start takes the first-switch branch in enableColStoreDB.
        return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration(COLDB_ENGINE_ACTIVE_PROP, String.valueOf(Boolean.TRUE)));
    }

    private void awaitBundledControllerStartup() throws Exception {
        ControllerNode controllerNode = ZAOPColDBUtil.getBundledController();
        awaitControllerStartup(controllerNode);
    }

    /**
     * Polls once per second until the controller reports status 1. The limit comes from
     * controller.portcheck.timeout in seconds, default 180, which gives 180000 ms. The loop also
     * stops as soon as ping() returns false. In either failure case a RuntimeException names the
     * host and port.
     */
    public static void awaitControllerStartup(@Nonnull ControllerNode controllerNode ) {
        boolean isControllerActive = Boolean.FALSE;
        int timeLimit = ControllerService.getConfig().getInt("controller.portcheck.timeout", 180);
        long timeout = TimeUnit.MILLISECONDS.convert(timeLimit, TimeUnit.SECONDS);
        long startTime = System.currentTimeMillis();
        LOGGER.log(Level.INFO, "Waiting for Controller Startup");
        while (controllerNode.ping() && (System.currentTimeMillis() - startTime) < timeout) {
            if (pingController(controllerNode)) {
                isControllerActive = Boolean.TRUE;
                LOGGER.log(Level.INFO, "Successfully reached the default controller. Proceeding with startup.");
                break;
            }
            ThreadUtils.sleepSilently(1, TimeUnit.SECONDS);
        }

        if (!isControllerActive) {
            throw new RuntimeException("Unable to reach default controller node, host :: " + controllerNode.getHost() + "port :: "
                                       + controllerNode.getNodeConnDetails().getPort());
        }
    }

    private static boolean pingController(ControllerNode controllerNode) {
        String controllerIp = ColDBAdminUtil.getIPForNodeId(controllerNode.getId());
        // Resolves the controller's IP from its node id, and treats status code 1 as reachable and
        // any other code as not reachable.
        return ColDBSyncStatusFetcher.getControllerStatus(controllerIp) == 1;
    }

    public static void registerDefaultNode() throws Exception {
        // On an OS other than Linux or Windows nothing runs, and not even the engine flag is
        // written.
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_WINDOWS) {
            TransactionUtil.invokeInNewTransaction( (TransactionUtil.TransactionalWork) cbd -> {
                if (ZAOPColDBUtil.checkOSCompatibility()) {
                    DefaultNodeRegistrationHandler.registerNode();
                }
                // The engine is marked inactive whether or not a node was registered, so the first
                // later enabled start performs the full switch.
                updateColDBEngineActiveStatus(false);
                return true;
            }, null, ZAOPColDBUtil.getTxnTimeout());
        }
    }

    private void deleteTemplateDBsFormCOlDB() {
        // Runs only while the property is true. A successful deletion sets it to false, so later
        // starts skip it, while a failure is only logged at INFO and leaves it true for a retry.
        // The work runs five seconds later on the in-memory executor, outside the start-up
        // transaction.
        if (isColDBEnabled() && Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zrop.delete.template.db.from.coldb", Boolean.TRUE.toString()))) {
            APIFactoryProvider.getZrInMemoryTaskExecutor().schedule(() -> {
                try {
                    LOGGER.info("Template workspace deletion from ColDB - Started");
                    ZAOPColDBUtil.deleteSystemAndTemplateDBsFromColDB();
                    ZDBUtil.updateOrInsertSysPropValue("zrop.delete.template.db.from.coldb", Boolean.FALSE.toString());
                    LOGGER.info("Template workspace deletion from ColDB - Completed");
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Template workspace deletion from ColDB - Failed", e);
                }
            }, 5, TimeUnit.SECONDS);
        }
    }

    private void enableColStoreDB() throws Exception {
        // A first switch resets any pending cleanup mode, enables ColDB for all workspaces, adds
        // the three schedules and sets the flag active. Once active, later starts only make sure
        // the schedules exist; each add is guarded so repeats add nothing.
        if (!isColDBEngineActive()) {
            LOGGER.log(Level.INFO, "[ColDB]: Switching from Postgres to ColDB.");
            ZDBUtil.updateOrInsertSysPropValue(COLDB_CLEANUP_MODE_PROP, String.valueOf(NONE));
            getColDBWorkspaceConfigManager().enableColDBForAllWorkspaces();
            ZAOPColDBWorkspaceDeletionTask.addScheduleIfNotExists();
            ZAOPPgToColDBMigrationTask.addScheduleIfNotExists();
            ColDBWorkspaceSizeTask.addScheduleIfNotExists();
            updateColDBEngineActiveStatus(true);
        } else {
            ZAOPColDBWorkspaceDeletionTask.addScheduleIfNotExists();
            ZAOPPgToColDBMigrationTask.addScheduleIfNotExists();
            ColDBWorkspaceSizeTask.addScheduleIfNotExists();
        }
    }

    private void disableColStoreDB(boolean isHACase) throws Exception {
        // The HA path marks workspaces deleted and sets STANDBY_TAKEOVER, but keeps the schedules
        // and the active flag, so the engine stays on.
        if (isHACase) {
            getColDBWorkspaceConfigManager().markAllWorkspacesAsDeleted();
            ZDBUtil.updateOrInsertSysPropValue(COLDB_CLEANUP_MODE_PROP, String.valueOf(STANDBY_TAKEOVER));
        } else if (isColDBEngineActive()) {
            LOGGER.log(Level.INFO, "[ColDB]: Switching from ColDB to Postgres.");
            // The mode is written before the downgrade and schedule removal, so the cleanup thread
            // started later in this start picks up COLDB_DISABLE.
            ZDBUtil.updateOrInsertSysPropValue(COLDB_CLEANUP_MODE_PROP, String.valueOf(COLDB_DISABLE));
            getColDBWorkspaceConfigManager().markAllWorkspaceAsDowngrade();
            ZAOPColDBWorkspaceDeletionTask.deleteScheduleIfExists();
            ZAOPPgToColDBMigrationTask.deleteScheduleIfExists();
            ColDBWorkspaceSizeTask.deleteScheduleIfExists();
            updateColDBEngineActiveStatus(false);
        }
    }
    
    private ColDBWorkspaceConfigManager getColDBWorkspaceConfigManager() {
        return ZAOPColumnarService.getInstance().getColDBWorkspaceConfigManager();
    }

    /**
     * The engine flag and the flag for workspace creation are always written together with the
     * same value.
     */
    private static void updateColDBEngineActiveStatus(boolean toBeEnabled) throws Exception {
        ZDBUtil.updateOrInsertSysPropValue(COLDB_ENGINE_ACTIVE_PROP, Boolean.toString(toBeEnabled));
        ZDBUtil.updateOrInsertSysPropValue("enable.coldb.while.creating.workspace.if.enabled", Boolean.toString(toBeEnabled));
    }

    @Override
    public void stop() {
        // The thread is interrupted first, so a sleeping retry ends, and then the controller is
        // stopped only if the last cleanup pass asked for it.
        CleanupThread.requestStop();
        CleanupThread.shutdownController();
    }

    @Override
    public void destroy() {
        // Do Nothing
    }

    /**
     * To get the ColDB build is enabled or not.
     * @return The result of <code>BundleControllerUtils.isEnabled()</code> and
     *         the value of zaop.coldb.enabled.build property. If this property is
     *         true then returns the result of the <code>BundleControllerUtils.isEnabled()</code> method.
     *         otherwise returns false in the disabled build.
     */
    public static boolean isColDBEnabled() {
        return BundleControllerUtils.isEnabled() && Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zaop.coldb.enabled.build", "true"));
    }
    
    /**
     * Makes one cleanup pass and returns, whether or not the deletion succeeded. Only an exception
     * leads to a sleep and a retry, and it keeps looping until a stop is requested.
     */
    private static class CleanupThread extends Thread {
        private static final CleanupThread CLEANUP_THREAD = new CleanupThread();
        /**
         * Set by run() and read by shutdownController() on the thread that calls stop().
         */
        private static boolean needsShutdownCall = false;
        private static volatile boolean stopRequested = false;
        private static ControllerNode bundledController;

        private CleanupThread() {
            super.setName("COLDB_DATA_CLEANUP_THREAD");
        }
        
        public static CleanupThread getInstance() {
            return CLEANUP_THREAD; 
        }

        private static void requestStop() {
            stopRequested = true;
            CLEANUP_THREAD.interrupt();
        }

        @Override
        public void run() {
            while (!stopRequested) {
                try {
                    int cleanupType = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration(COLDB_CLEANUP_MODE_PROP, String.valueOf(NONE)));
                    if (cleanupType != NONE) {
                        LOGGER.log(Level.INFO, "[ColDB]: Last cleanup is not completed hence starting cleanup. CleanupType :: {0}", cleanupType);
                        boolean isSuccess = ZAOPColDBWorkspaceDeletionTask.deleteWorkspacesFromCOlDB();
                        bundledController = ZAOPColDBUtil.getBundledController();
                        // Example: mode "1" (COLDB_DISABLE) sets this true and removes every node
                        // except the bundled controller. Mode "2" (STANDBY_TAKEOVER) only deletes
                        // workspaces.
                        needsShutdownCall = cleanupType == COLDB_DISABLE;
                        // For other nodes and controller, try to delete their entry.
                        if (needsShutdownCall) {
                            String sql = SQLQueryAPI.getSQLString("GetAllNodeIDsList");
                            List<Long> nodeIds = SQLQueryAPI.getAsList(sql, 1, null);
                            for(Long nodeId : nodeIds){
                                if (!bundledController.getId().equals(nodeId)) {
                                    ControllerConfigManager.deleteNode(nodeId);
                                }
                            }
                        }
                        // Throwing here sends the pass to the catch block, so the mode is not
                        // reset and the pass is retried after the sleep.
                        ZAOPColDBUtil.throwExceptionIfCannotCleanup(bundledController, needsShutdownCall, null);
                        // If the deletion reports failure, the mode stays set and the thread still
                        // returns, so the cleanup runs again only on a later service start.
                        if (isSuccess) {
                            ZDBUtil.updateOrInsertSysPropValue(COLDB_CLEANUP_MODE_PROP, String.valueOf(NONE));
                            LOGGER.log(Level.INFO, "[ColDB]: Cleanup is completed successfully. CleanupType :: {0}", cleanupType);
                        }
                    } else {
                        LOGGER.log(Level.INFO, "[ColDB]: There is no cleanup is pending hence exiting.");
                    }
                    return;
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "[ColDB]: Exception occurred while cleanup. It'll continue after the sleep", e);
                    // The value is in minutes; the default "5" gives a sleep of 300000 ms.
                    int sleepTime = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration(COLDB_CLEANUP_THREAD_SLEEP_TIME, "5"));  // No I18N
                    try {
                        Thread.sleep(TimeUnit.MINUTES.toMillis(sleepTime));
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored and the thread ends, which is how
                        // requestStop cuts a retry wait short.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
        
        public static void shutdownController() {
            // Only a completed COLDB_DISABLE pass that resolved the bundled controller leads to
            // stopping it. No pass, or a pass with any other mode, leaves the controller running.
            if(needsShutdownCall && Objects.nonNull(bundledController)) {
                bundledController.stop();
            }
        }
    }
}
