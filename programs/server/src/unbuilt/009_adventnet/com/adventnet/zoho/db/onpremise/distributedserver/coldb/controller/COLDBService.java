/*
 * Starts and stops the columnar store (ColDB) service. A cold start only inserts the default
 * controller row and registers the default node. Any other start runs, on the primary only, one
 * transaction that either switches ColDB on (schedules tasks, and marks workspaces deleted after a
 * standby takeover, a resync lock or an unfinished cleanup) or switches it off. After that
 * transaction it removes the resync lock, schedules template database removal and starts a cleanup
 * thread that carries out the cleanup mode recorded in a system property, retrying after a sleep
 * when an exception occurs. With ColDB enabled it then watches controller reachability and, on the
 * primary, waits for the bundled controller before listening for server changes. stop stops the
 * bundled controller only when the last cleanup was a disable.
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
import com.adventnet.zoho.db.onpremise.ha.HAConstants;
import com.adventnet.zoho.db.onpremise.ha.HATakeOverHandler;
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

    public static final String COLDB_ENGINE_ACTIVE_PROP = "zrop.coldb.engine.active.status";
    public static final String COLDB_CLEANUP_MODE_PROP = "zrop.coldb.cleanup.mode";
    public static final String COLDB_TXN_TIMEOUT_FOR_WORKSPACE_CONFIG = "zrop.coldb.txn.timeout.for.workspace.config";
    public static final String COLDB_TXN_TIMEOUT = "zrop.coldb.txn.timeout";
    public static final String COLDB_CLEANUP_THREAD_SLEEP_TIME = "zrop.coldb.cleanup.sleep.time";
    public static final String COLDB_CACHE_EXPIRATION_TIME = "zrop.coldb.cache.expiration.time.in.min";
    public static final long DEFAULT_NODE_ID = 1L;
    public static final long DEFAULT_CONTROLLER_ID = 1L;
    public static final long COLDB_ZUID = 104L;
    /**
     * Set at the start of every start call, cold or not, and never reset by this class.
     */
    public static long colDBServiceStartTime = 0L;

    // Ints used to indicate the type of cleanup
    public static final int NONE = 0;
    /**
     * Cleanup after ColDB is switched off: the cleanup thread deletes every node except the
     * bundled controller, and stop later stops the bundled controller.
     */
    public static final int COLDB_DISABLE = 1;
    /**
     * Cleanup after a standby takeover: workspaces are marked deleted but no nodes are removed and
     * the controller is left running.
     */
    public static final int STANDBY_TAKEOVER = 2;


    private static final Logger LOGGER = Logger.getLogger(COLDBService.class.getName());

    @Override
    public void create(DataObject serviceDO) throws Exception {
    }

    @Override
    public void start() throws Exception {
        colDBServiceStartTime = System.currentTimeMillis();
        // The cold start path writes the default controller row straight to the primary database
        // node and returns early. It starts no cleanup thread, no scheduled tasks and no
        // listeners.
        if (PCUtil.isColdStart()) {
            DBNode dbNode = PCAppDistribution.INSTANCE().getPrimaryDBNode();
            DBUtil.execute(dbNode, "INSERT INTO ColDBController VALUES(1, 'Controller-1', 1)");
            registerDefaultNode();
            return;
        }
        // Everything in this block runs only on the primary. Other nodes skip both the
        // enable/disable transaction and the cleanup thread.
        DistExecutor.executeIfPrimary(() -> {
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                if (isColDBEnabled()) {
                    BundleControllerUtils.copyMasterKeyAndIvIfNotPresent();
                    enableColStoreDB();
                    Path cstoreResyncLock = Paths.get(HAConstants.HA_CSTORE_RESYNC_LOCK);

                    // If it is HA Case (or) the lock is present (or) the last cleanup is not yet completed
                    // then we need to perform cleanup
                    if ((HATakeOverHandler.isStandbyTakeOver) || Files.exists(cstoreResyncLock) || Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration(COLDB_CLEANUP_MODE_PROP, String.valueOf(NONE))) != NONE) {
                        // Any pending cleanup mode is overwritten here with STANDBY_TAKEOVER. For
                        // example, a leftover COLDB_DISABLE (1) from an earlier switch-off becomes
                        // 2, so the cleanup thread deletes workspaces but no longer deletes nodes
                        // or stops the controller.
                        disableColStoreDB(true);
                        // The lock is removed only after this transaction commits. If anything
                        // in it throws, the lock stays and the next start takes this branch
                        // again.
                    }

                    ZAOPCDCCleanupTask.getInstance().startCDCCleanup();
                } else {
                    // With ColDB off, disableColStoreDB(false) acts only if the engine is still
                    // marked active. A system that was already on the row store changes nothing
                    // here.
                    disableColStoreDB(false);
                    LOGGER.log(Level.INFO, "[ColDB]: Going to start with Row Store DB");
                }
                LOGGER.log(Level.INFO, "[ColDB]: is ColDB enabled? :: {0}", new Object[]{isColDBEnabled()});
                return true;
            }, null, ZAOPColDBUtil.getTxnTimeout());
            // The lock is deleted only on the enabled path. With ColDB disabled, the lock file is
            // left in place.
            if (isColDBEnabled()) {
                Files.deleteIfExists(Paths.get(HAConstants.HA_CSTORE_RESYNC_LOCK));
            }

            deleteTemplateDBsFormCOlDB();
            // The thread is started on every non-cold primary start, even with ColDB disabled,
            // because a switch-off leaves COLDB_DISABLE for it to process.
            CleanupThread.getInstance().start();
        });

        // The reachability notifier is added on every node. The server listener is added only on
        // the primary, and only after the bundled controller has answered.
        if (isColDBEnabled()) {
            ZAOPColumnarService.getInstance().getControllerNodeService().getNodeReachabilityChecker().addNotifier(ControllerNodeReachabilityNotifier.getInstance());
            DistExecutor.executeIfPrimary(() -> {
                awaitBundledControllerStartup();
                PCServerAPI.getINSTANCE().getEventManager().addListener(ColDBServerListener.getInstance());
            });

        }
    }

    /**
     * An absent property counts as active. registerDefaultNode writes false on a cold start, so
     * the first later start with ColDB enabled takes the switch-on branch of enableColStoreDB.
     */
    private static boolean isColDBEngineActive() {
        return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration(COLDB_ENGINE_ACTIVE_PROP, String.valueOf(Boolean.TRUE)));
    }

    private void awaitBundledControllerStartup() throws Exception {
        ControllerNode controllerNode = ZAOPColDBUtil.getBundledController();
        awaitControllerStartup(controllerNode);
    }

    /**
     * Polls once a second for up to controller.portcheck.timeout seconds; the default of 180
     * becomes 180000 ms. The loop also stops as soon as controllerNode.ping() returns false. A
     * RuntimeException is thrown unless a status check returned 1 before either condition ended
     * the loop.
     */
    public static void awaitControllerStartup(@Nonnull ControllerNode controllerNode) {
        boolean isControllerActive = false;
        int timeLimit = ControllerService.getConfig().getInt("controller.portcheck.timeout", 180);
        long timeout = TimeUnit.MILLISECONDS.convert(timeLimit, TimeUnit.SECONDS);
        long startTime = System.currentTimeMillis();
        LOGGER.log(Level.INFO, "Waiting for Controller Startup");

        while (controllerNode.ping() && ((System.currentTimeMillis() - startTime) < timeout)) {
            if (pingController(controllerNode)) {
                isControllerActive = true;
                LOGGER.log(Level.INFO, "Successfully reached the default controller. Proceeding with startup.");
                break;
            }
            ThreadUtils.sleepSilently(1, TimeUnit.SECONDS);
        }

        if (!isControllerActive) {
            throw new RuntimeException("Unable to reach default controller node.");
        }
    }

    /**
     * Resolves the node's IP from its id and treats a status of exactly 1 as reachable; any other
     * value means keep waiting.
     */
    private static boolean pingController(ControllerNode controllerNode) {
        String controllerIp = ColDBAdminUtil.getIPForNodeId(controllerNode.getId());
        return 1 == ColDBSyncStatusFetcher.getControllerStatus(controllerIp);
    }

    /**
     * Does nothing on any OS other than Linux or Windows. On those, the node is registered only if
     * the OS check passes, but the engine-active flags are written false in the same transaction
     * either way.
     */
    public static void registerDefaultNode() throws Exception {
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_WINDOWS) {
            TransactionUtil.invokeInNewTransaction(callBackData -> {
                if (ZAOPColDBUtil.checkOSCompatibility()) {
                    DefaultNodeRegistrationHandler.registerNode();
                }
                updateColDBEngineActiveStatus(false);
                return true;
            }, null, ZAOPColDBUtil.getTxnTimeout());
        }
    }

    /**
     * Runs at most once per flag value. The delayed task, 5 seconds after start on the in-memory
     * executor, sets the gating property to false only after the deletion succeeds. A failure is
     * logged and leaves the flag true, so the next start schedules it again.
     */
    private void deleteTemplateDBsFormCOlDB() {
        if (isColDBEnabled() && Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zrop.delete.template.db.from.coldb", "true"))) {
            APIFactoryProvider.getZrInMemoryTaskExecutor().schedule(() -> {
                try {
                    LOGGER.info("Template workspace deletion from ColDB - Started");
                    ZAOPColDBUtil.deleteSystemAndTemplateDBsFromColDB();
                    ZDBUtil.updateOrInsertSysPropValue("zrop.delete.template.db.from.coldb", "false");
                    LOGGER.info("Template workspace deletion from ColDB - Completed");
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Template workspace deletion from ColDB - Failed", e);
                }
            }, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * On a switch from inactive, the cleanup mode is reset to NONE, ColDB is enabled for all
     * workspaces, the three schedules are added and both active flags are set true. If the engine
     * is already active, only the schedules are ensured, which the IfNotExists calls make
     * repeatable on every start.
     */
    private void enableColStoreDB() throws Exception {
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

    /**
     * In the HA case, workspaces are marked deleted and the mode is set to STANDBY_TAKEOVER, while
     * the active flags and schedules stay as they are. Otherwise a switch-off happens only if the
     * engine is active: the mode is set to COLDB_DISABLE, workspaces are marked for downgrade, the
     * schedules are removed and the flags go false.
     */
    private void disableColStoreDB(boolean isHACase) throws Exception {
        if (isHACase) {
            getColDBWorkspaceConfigManager().markAllWorkspacesAsDeleted();
            ZDBUtil.updateOrInsertSysPropValue(COLDB_CLEANUP_MODE_PROP, String.valueOf(STANDBY_TAKEOVER));
        } else if (isColDBEngineActive()) {
            LOGGER.log(Level.INFO, "[ColDB]: Switching from ColDB to Postgres.");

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
     * Both properties always change together: the engine's active status and whether new
     * workspaces get ColDB.
     */
    private static void updateColDBEngineActiveStatus(boolean toBeEnabled) throws Exception {
        ZDBUtil.updateOrInsertSysPropValue(COLDB_ENGINE_ACTIVE_PROP, Boolean.toString(toBeEnabled));
        ZDBUtil.updateOrInsertSysPropValue("enable.coldb.while.creating.workspace.if.enabled", Boolean.toString(toBeEnabled));
    }

    @Override
    public void stop() {
        // Depends on state left by the cleanup thread's last run. If no cleanup ran since start,
        // nothing is stopped.
        CleanupThread.shutdownController();
    }

    @Override
    public void destroy() {

    }

    /**
     * Both conditions are needed: the bundled controller must be enabled and the build property,
     * true when absent, must not be false.
     */
    public static boolean isColDBEnabled() {
            return BundleControllerUtils.isEnabled() && Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zaop.coldb.enabled.build", "true"));
    }

    /**
     * A single thread instance whose static fields carry the outcome of its cleanup to
     * shutdownController.
     */
    private static class CleanupThread extends Thread {

        private static final CleanupThread CLEANUP_THREAD = new CleanupThread();
        /**
         * Written by run for each cleanup attempt and read by shutdownController at stop; it stays
         * false when no cleanup was pending.
         */
        private static boolean needsShutdownCall = false;
        private static ControllerNode bundledController;

        private CleanupThread() {
            setName("COLDB_DATA_CLEANUP_THREAD");
        }

        public static CleanupThread getInstance() {
            return CLEANUP_THREAD;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    int cleanupType = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration(COLDB_CLEANUP_MODE_PROP, String.valueOf(NONE)));
                    if (cleanupType != NONE) {
                        LOGGER.log(Level.INFO, "[ColDB]: Last cleanup is not completed hence starting cleanup. CleanupType :: {0}", cleanupType);
                        // The node deletion and the cleanup check below run whatever this returns.
                        // A false result leaves the mode pending, and because no exception is
                        // thrown the loop still exits, so the cleanup is retried only on a later
                        // start.
                        boolean isSuccess = ZAOPColDBWorkspaceDeletionTask.deleteWorkspacesFromCOlDB();

                        bundledController = ZAOPColDBUtil.getBundledController();
                        // Shutdown the bundled controller if cleanup is due to disable of coldb i.e cleanupType is 1
                        needsShutdownCall = cleanupType == COLDB_DISABLE;

                        if (needsShutdownCall) {
                            String sql = SQLQueryAPI.getSQLString("GetAllNodeIDsList");
                            List<Long> nodeIds = SQLQueryAPI.getAsList(sql, 1, null);
                            for (Long nodeId : nodeIds) {
                                // Every node listed except the bundled controller is deleted.
                                if (!bundledController.getId().equals(nodeId)) {
                                    ControllerConfigManager.deleteNode(nodeId);
                                }
                            }
                        }

                        // If this throws, the catch sleeps and the whole pass repeats, workspace
                        // deletion included.
                        ZAOPColDBUtil.throwExceptionIfCannotCleanup(bundledController, needsShutdownCall, null);

                        if (isSuccess) {
                            ZDBUtil.updateOrInsertSysPropValue(COLDB_CLEANUP_MODE_PROP, String.valueOf(NONE));
                            LOGGER.log(Level.INFO, "[ColDB]: Cleanup is completed successfully. CleanupType :: {0}", cleanupType);
                        }
                    } else {
                        LOGGER.log(Level.INFO, "[ColDB]: There is no cleanup is pending hence exiting.");
                    }
                    break; // retry only when an exception occurs
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "[ColDB]: Exception occurred while cleanup. It'll continue after the sleep", e);
                    // The value is in minutes and defaults to 5, so the wait is 300000 ms between
                    // attempts.
                    int sleepTime = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration(COLDB_CLEANUP_THREAD_SLEEP_TIME, "5")); // unit in minutes
                    ZDBGeneralUtil.sleepFor(TimeUnit.MINUTES.toMillis(sleepTime));
                }
            }
        }

        /**
         * Stops the controller only when the latest cleanup pass was a COLDB_DISABLE and a bundled
         * controller was fetched.
         */
        public static void shutdownController() {
            if (needsShutdownCall && Objects.nonNull(bundledController)) {
                bundledController.stop();
            }
        }
    }
}
