/*
 * A periodic license check for distributed nodes. Its scheduling is armed by the
 * startupNotification message and happens only on the primary app. Each run first asks every
 * registered LicenseManager to apply grace-period actions and mark violating nodes as deleted. It
 * then unmaps deleted app-server, HA and controller nodes. The managers come from
 * addLicenseManager into one shared map that the scheduler thread reads on every run, so a manager
 * added after a run is only picked up on the next run. All failures are logged at INFO and never
 * stop the schedule.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.license.scheduler;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.zoho.db.onpremise.distributedserver.action.node.AppServerConfigActionAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.action.ControllerConfigActionAPI;
import com.zoho.onprem.fw.pc.core.components.license.LicenseManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseValidatorTask implements Runnable {
    /**
     * The grace-period lengths are read from configuration once, at class load, and each falls
     * back to 15 days.
     */
    public static final int CONTROLLER_GRACE_PERIOD_DAYS_FOR = PCUtil.getConfig().getInt("controller.grace.period.days",15);
    public static final int HA_GRACE_PERIOD_DAYS = PCUtil.getConfig().getInt("ha.grace.period.days",15);
    public static final int MULTI_APP_GRACE_PERIOD_DAYS = PCUtil.getConfig().getInt("multiapp.grace.period.days",15);
    private static final Logger LOGGER = Logger.getLogger(LicenseValidatorTask.class.getName());
    private static final LicenseValidatorTask INSTANCE = new LicenseValidatorTask();
    public static final String SERVER_HOME = System.getenv("SERVER_HOME") != null
        ? System.getenv("SERVER_HOME")
        : System.getProperty("server.home");

    /**
     * The map is keyed by service name, so registering the same name again replaces the earlier
     * manager.
     */
    private Map<String, LicenseManager> licenseManagerMap;
    private LicenseValidatorTask() {
        this.licenseManagerMap = new HashMap<>();
    }

    public static LicenseValidatorTask getInstance() {
        return INSTANCE;
    }


    /**
     * Subscribing only arms the schedule, and the executor is created when the message arrives. If
     * the subscription fails, the exception is logged and swallowed, so the caller never sees it
     * despite the throws clause.
     */
    public static void scheduleTask() throws Exception {
        try {
            Messenger.subscribe("startupNotification", new MessageListener() {
                @Override
                public void onMessage(Object o) {
                    if(PCAppDistribution.INSTANCE().isPrimaryApp()) {
                        ScheduledExecutorService scheduler =
                            Executors.newScheduledThreadPool(1);
                        // The first run starts after 1 minute and later runs come every 2 minutes.
                        // The pool has a single thread, so runs never overlap.
                        scheduler.scheduleAtFixedRate(INSTANCE, 1, 2, TimeUnit.MINUTES);
                        // The shutdown hook stops the executor when the JVM exits.
                        Runtime.getRuntime().addShutdownHook(new Thread(scheduler::shutdown));
                    }
                }
            }, true, null);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO,"[PC] Problem while scheduling license validator task ", ex);
        }

    }

    @Override
    public void run() {
        // Node unmapping happens only after every manager has been processed, so nodes marked
        // deleted in this run are unmapped in the same run.
        this.licenseManagerMap.forEach((s, licenseManager) -> processLicenseManager(licenseManager));
        unmapDeletedNodes();
    }

    /**
     * The catch keeps any exception out of run. An exception that escapes a scheduleAtFixedRate
     * task cancels all of its later executions.
     */
    private void processLicenseManager(LicenseManager licenseManager) {
        try {
            LOGGER.log(Level.INFO, "[PC] License scheduler invoked");
            licenseManager.performGracePeriodAction();
            licenseManager.markViolatedNodesAsDeleted();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC] Exception during license validator task", ex);
        }

    }
    /**
     * The three unmap calls share one try block, so a failure in an earlier call skips the later
     * ones until the next run.
     */
    private void unmapDeletedNodes() {
        try {
            AppServerConfigActionAPI.getInstance().unMapDeletedNodes();
            AppServerConfigActionAPI.getInstance().unMapDeleteHANode();
            ControllerConfigActionAPI.getInstance().unmapDeletedNodes();
        } catch(Exception ex) {
            LOGGER.log(Level.INFO, "[PC] Exception while deleting node", ex);
        }
    }

    public void addLicenseManager(String serviceName, LicenseManager licenseManager) {
        this.licenseManagerMap.put(serviceName, licenseManager);
    }

}
