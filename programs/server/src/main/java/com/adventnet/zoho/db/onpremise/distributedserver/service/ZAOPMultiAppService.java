/*
 * Startup and lifecycle hooks for this application in a multi-node cluster framework. It supplies
 * the node registrars, the license manager, the web port and the build version. Deployment
 * evaluation starts the replication audit scheduler and clears local RocksDB data after a cluster
 * change. It then blocks until the node's deployment type is 1, which the code's comments call DC.
 * Preparing node details registers request processors and license managers, applies security
 * config, checks an HA standby takeover and initializes the license before deferring to the
 * superclass. Cleanup removes local folders, marks the node deleted and stops the process.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.action.ControllerAutoRegisterProcessor;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.license.ControllerLicenseManager;
import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicReqProcessor;
import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicenseManager;
import com.adventnet.zoho.db.onpremise.distributedserver.license.scheduler.LicenseValidatorTask;
import com.adventnet.zoho.db.onpremise.distributedserver.noderegister.ZAOPDefaultNodeRegister;
import com.adventnet.zoho.db.onpremise.distributedserver.noderegister.ZAOPNodeRegister;
import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.adventnet.zoho.db.onpremise.ha.HATakeOverHandler;
import com.adventnet.zoho.db.onpremise.ha.action.manager.HAManager;
import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.adventnet.zoho.db.onpremise.ha.license.HALicReqProcessor;
import com.adventnet.zoho.db.onpremise.ha.license.HALicenseManager;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls.AntivirusHandler;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls.HSTSHandler;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.zoho.onprem.fw.pc.common.component.cleanup.CleanupFilesImpl;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.common.globalconfig.PCDBSysConfig;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANodeService;
import com.zoho.onprem.fw.pc.core.components.license.LicenseManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.MultiAppService;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.PCRequestDispatcher;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.DBRepMgrAuditScheduler;
import com.zoho.onprem.fw.pc.core.leaderservice.handlers.LeaderPromotionHandler;
import com.zoho.onprem.fw.pc.deployment.RegisterNode;
import com.zoho.onprem.fw.util.FileUtils;
import com.zoho.onprem.fw.util.WrapperUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public class ZAOPMultiAppService extends MultiAppService {
    private static final Logger LOGGER = Logger.getLogger(ZAOPMultiAppService.class.getName());

    @Nonnull
    @Override
    protected Optional<RegisterNode> registerDefaultNode() {
        return Optional.of(ZAOPDefaultNodeRegister.getInstance());
    }

    @Nonnull
    @Override
    protected Optional<RegisterNode> registerNode() {
        return Optional.of(ZAOPNodeRegister.getInstance());
    }

    @Override
    public void destroy() throws Exception {
    }

    @Override
    protected void evaluateDeployment() {
        // Started before the cluster check and the wait loop, so auditing runs even while this
        // node waits to be promoted.
        DBRepMgrAuditScheduler.getINSTANCE().start();
        LOGGER.log(Level.INFO, "[PC][FAILOVER] Handling cluster changes");
        // Done before reading the deployment type, so stale local data is removed whether or not
        // this node becomes DC.
        handleClusterChange();
        LOGGER.log(Level.INFO, "[PC][FAILOVER] Evaluating deployment type");
        // Only the value 1 lets startup go on; any other type sends the thread into the wait loop
        // below.
        int deploymentType = ((PCAppNode) PCAppDistribution.INSTANCE().getCurrentNode()).getPcAppNodeDetails().getDeploymentType();
        if (deploymentType != 1) {
            LOGGER.log(Level.SEVERE, "[PC][FAILOVER] Deployment type is not DC. Waiting for the promotion.");
            ConsoleOut.println("[PC][FAILOVER] Deployment type is not DC. Waiting for the promotion.");
        }

        // Block startup until this node is promoted to DC
        while (deploymentType != 1) {
            try {
                // Polls every five seconds with no upper bound, so startup can wait indefinitely;
                // an interrupt ends startup with a RuntimeException instead of continuing.
                Thread.sleep(5000);
                deploymentType = ((PCAppNode) PCAppDistribution.INSTANCE().getCurrentNode()).getPcAppNodeDetails().getDeploymentType();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        LOGGER.log(Level.SEVERE, "[PC][FAILOVER] Deployment type is valid. Proceeding with startup.");
    }

    private void handleClusterChange() {
        try {
            // parseBoolean gives false for a missing value or anything other than "true" in any
            // case, so an absent key means no cluster change.
            boolean isClusterChangeDetected = Boolean.parseBoolean(PCDBSysConfig.getINSTANCE().getSystemConfigValue("is.cluster.changed"));

            if (isClusterChangeDetected) {
                //delete the rocks db and then create the HA CStore resync lock file if the current node is promoted to DC
                LOGGER.log(Level.SEVERE, "[PC][FAILOVER] Cluster change detected.");
                // Both RocksDB data folders, the server one and the ColDB one, are removed.
                FileUtils.deleteDirectory(SERVER_HOME.resolve("rocksdb").resolve("data"));
                FileUtils.deleteDirectory(SERVER_HOME.resolve("ColDB").resolve("rocksdb").resolve("data"));

                // Reads the stored node config by id rather than the in-memory current node; a
                // missing record throws from orElseThrow and is rethrown by the catch below.
                if(((PCAppNode)PCAppNodeService.INSTANCE().getNodeConfigManager().get(PCAppDistribution.INSTANCE().getNodeId()).orElseThrow()).getPcAppNodeDetails().getDeploymentType() == 1) {
                    LOGGER.log(Level.SEVERE, "[PC][FAILOVER] Current node is promoted to DC. Creating CStore Resync Lock");
                    Path resyncLockPath = Path.of(SERVER_HOME.toString(), "bin", "ha_cstore_resync.lock");
                    // The existence check makes a rerun harmless, since createFile throws if the
                    // file already exists.
                    if(!Files.exists(resyncLockPath)){
                        Files.createFile(resyncLockPath);
                    }
                }
                // The flag is reset only after the deletes and lock creation succeed, so a failure
                // earlier leaves it true and the next startup repeats the work.
                PCDBSysConfig.getINSTANCE().setSystemConfigValue("is.cluster.changed", "false", String.valueOf(System.currentTimeMillis()));
            } else {
                LOGGER.log(Level.INFO, "[PC][FAILOVER] No cluster change detected.");
            }
        } catch (Exception ex) {
            // Wrapped and rethrown, which aborts evaluateDeployment before the wait loop.
            LOGGER.log(Level.INFO, "[PC][FAILOVER] Problem while handling cluster change", ex);
            throw new RuntimeException(ex);
        }
    }

    @Nonnull
    @Override
    protected Optional<JSONObject> getModifiedNodeDetails() {
        try {
            LOGGER.log(Level.INFO, "Retrieving Application's modified details for startup");
            // Steps run in this fixed order, and any exception is rethrown as a RuntimeException,
            // so the superclass call is reached only if all of them succeed.
            // handleZAOPSecurityConfig and validateHAStartup catch their own errors, so they do
            // not end this chain.
            addReqProcessors();
            handleZAOPSecurityConfig();
            LicenseValidatorTask.scheduleTask();
            addLicenseManagers();
            validateHAStartup();
            LOGGER.log(Level.INFO, "[PC][LICENSE] Initializing license during startup");
            LeaderPromotionHandler.recoverPendingCriticalFiles();
            ZROPLicenseUtil.initializeLicenseDuringStartUp();
            return super.getModifiedNodeDetails();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void validateHAStartup() {
        // The check applies only when this start is a standby takeover and HA is enabled;
        // otherwise nothing is validated.
        if(HATakeOverHandler.isStandbyTakeover() && HAManager.getInstance().isHAEnabled()) {
            LOGGER.log(Level.INFO, "[HA] Validating HA takeover");
            try {
                String ipAddr = OPHAHelper.getInstance().getOPHAConfig().ipaddr();
                Criteria criteria = new Criteria(new Column("PCHADetails" , "IP_ADDRESS") , ipAddr,  0);
                // If no HA record matches the configured IP address, nothing happens and startup
                // continues.
                PCHANodeService.INSTANCE().getNodeConfigManager().getByCriteria(criteria).ifPresent(pchaNode -> {
                    try {
                        // A matching HA node that is not ACTIVE stops the instance.
                        if(pchaNode.getNodeStatus().getStatusCode() != NodeStatus.ACTIVE.getStatusCode()) {
                            WrapperUtils.stopNormally("License has been violated. Shutting down the instance");
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "[HA] Problem while validating takeover ", e);
                        // This rethrow is caught by the outer catch, logged, and startup carries
                        // on.
                        throw new RuntimeException(e);
                    }
                });
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "[HA] Problem while validating HA startup", ex);
            }
        }
    }

    private void addReqProcessors() throws Exception
    {
        // Processors are keyed by name; the license ones use the name each manager reports, so
        // requests sent under that name reach the matching processor.
        PCRequestDispatcher.INSTANCE().addRequestProcessor("CONTROLLER_REGISTER_PROCESSOR", ControllerAutoRegisterProcessor.getInstance());
        PCRequestDispatcher.INSTANCE().addRequestProcessor(MultiAppLicenseManager.getInstance().getLicenseReqProcessorName(), MultiAppLicReqProcessor.getInstance());
        PCRequestDispatcher.INSTANCE().addRequestProcessor(HALicenseManager.getInstance().getLicenseReqProcessorName(), HALicReqProcessor.getInstance());
    }

    private void handleZAOPSecurityConfig()
    {
        try
        {
            // Properties are loaded first so both handlers see the server home and app.properties;
            // a failure anywhere is logged and startup continues.
            loadAppProps();
            AntivirusHandler antivirusHandler = new AntivirusHandler();
            antivirusHandler.handleForHA();
            HSTSHandler hstsHandler = new HSTSHandler();
            hstsHandler.handleForHA();
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.INFO, "[PC] Problem while handling antivirus and HSTS config for HA", ex);
        }
    }

    private void addLicenseManagers()
    {
        // Each manager is registered under its own key with the validation task scheduled just
        // before.
        LicenseValidatorTask.getInstance().addLicenseManager("MULTIAPP", MultiAppLicenseManager.getInstance());
        LicenseValidatorTask.getInstance().addLicenseManager("CONTROLLER", ControllerLicenseManager.getInstance());
        LicenseValidatorTask.getInstance().addLicenseManager("HA", HALicenseManager.getInstance());
    }

    @Override
    protected Optional<LicenseManager<PCAppNode>> getLicenseManager() {
        return Optional.of(MultiAppLicenseManager.getInstance());
    }

    @Override
    protected void cleanupImpl() {
        // The primary app is never cleaned up; the method returns before deleting anything.
        if(PCAppDistribution.INSTANCE().isPrimaryApp())
        {
           LOGGER.log(Level.INFO, "[PC] Primary instance cannot be cleaned up");
            return;
        }
        ConsoleOut.println("Going to cleanup files");
        CleanupFilesImpl.builder().relativeCleanupFileList(List.of(Paths.get("snapshots") , Paths.get("localdfsnonimgfiles"), Paths.get("Backup"))).build().execute();
        PCAppNode appNode = (PCAppNode) PCAppDistribution.INSTANCE().getCurrentNode();
        // The DELETED status is set and saved before the stop, so the cluster sees the node as
        // removed once it is gone.
        appNode.setNodeStatus(NodeStatus.DELETED.getStatusCode());
        CodeBlockExecutor.runAsUnchecked(() -> PCAppNodeService.INSTANCE().getNodeConfigManager().update(appNode));
        WrapperUtils.stopNormally("Cleanup completed. Shutting down the instance");
    }

    private void loadAppProps() throws IOException
    {
        // server.home wins when set: it is copied to both server.dir and server.home, and
        // conf/app.properties under it is loaded. Otherwise only server.dir is copied to
        // server.home and no file is loaded. If neither property is set, nothing is changed.
        if (System.getProperty("server.home") != null) {
            AppResources.setProperty("server.dir", System.getProperty("server.home"));
            AppResources.setProperty("server.home", System.getProperty("server.home"));
            AppResources.load(null, System.getProperty("server.home") + File.separator + "conf" + File.separator + "app.properties");
        }
        else {
            String serverHome = System.getProperty("server.dir");
            if (serverHome != null) {
                AppResources.setProperty("server.home", serverHome);
            }
        }
    }

    @Override
    protected void reInitLicense() {
        // The license is reinitialized by restarting the whole process through the wrapper.
        WrapperUtils.restart("");
    }

    @Nonnull
    @Override
    protected Integer getWebServerPort() {
        // Reads the port attribute of the https entry in conf/server.xml; a null or non-numeric
        // value makes Integer.valueOf throw NumberFormatException.
        String port = CodeBlockExecutor.getWithUncheckedException(() -> PCCommonUtils.getPropertyFromServerXMLFile("port","https", Paths.get(SERVER_HOME.toString(), "conf", "server.xml").toString()));
        return Integer.valueOf(port);
    }

    @Nonnull
    @Override
    protected String getBuildVersion() {
        // Boolean.getBoolean reads the JVM system property and is true only for "true". During a
        // patch upgrade, the version stored on this node's record is returned instead of the
        // packaged build number.
        if(Boolean.getBoolean("isPatchUpgrade")) {
            PCAppNode appNode = CodeBlockExecutor.getWithUncheckedException(() -> (PCAppNode) getNodeService().getNodeConfigManager().getOrThrow(getNodeId()));
            return appNode.getVersion();
        }
        return ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER").trim();
    }
}
