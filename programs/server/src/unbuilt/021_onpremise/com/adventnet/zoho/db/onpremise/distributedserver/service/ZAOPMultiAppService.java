/*
 * Supplies the framework's multi-app service with product-specific hooks: the registrars for
 * default and regular nodes, the license manager, the web port, the build version, and startup and
 * cleanup behaviour. evaluateDeployment starts the replication audit scheduler and handles any
 * flagged cluster change. It then blocks until this node's deployment type is 1.
 * getModifiedNodeDetails wires request processors, license managers, security settings, the HA
 * takeover check and license initialization before delegating to the parent class. cleanupImpl
 * removes local data from a non-primary node, marks it deleted and stops the process.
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
import com.adventnet.zoho.db.onpremise.ha.OPHAUtil;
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

    /**
     * The cluster-change flag is processed before the deployment type is read, so a node promoted
     * during failover has its local data cleared first. The loop polls every 5 seconds with no
     * upper bound. An interrupt is rethrown as RuntimeException.
     */
    @Override
    protected void evaluateDeployment() {
        DBRepMgrAuditScheduler.getINSTANCE().start();

        LOGGER.log(Level.INFO, "[PC][FAILOVER] Handling cluster changes");
        handleClusterChange();
        LOGGER.log(Level.INFO, "[PC][FAILOVER] Evaluating deployment type");
        int deploymentType = PCAppDistribution.INSTANCE().getCurrentNode().getPcAppNodeDetails().getDeploymentType();
        if(deploymentType != 1){
            LOGGER.log(Level.SEVERE, "[PC][FAILOVER] Deployment type is not DC. Waiting for the promotion.");
            ConsoleOut.println("[PC][FAILOVER] Deployment type is not DC. Waiting for the promotion.");
        }
        while (deploymentType != 1){
            try {
                Thread.sleep(5000);
                deploymentType = PCAppDistribution.INSTANCE().getCurrentNode().getPcAppNodeDetails().getDeploymentType();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        LOGGER.log(Level.SEVERE, "[PC][FAILOVER] Deployment type is valid. Proceeding with startup.");
    }

    /**
     * Acts only when the "is.cluster.changed" config value parses as true; parseBoolean yields
     * false for null or any other text. The flag is reset to "false" only as the last step. If a
     * delete or the lock creation throws, the flag stays true and the next startup repeats the
     * work. Every failure is logged and rethrown, which aborts evaluateDeployment.
     */
    private void handleClusterChange() {
        try {
            boolean isClusterChangeDetected = Boolean.parseBoolean(PCDBSysConfig.getINSTANCE().getSystemConfigValue("is.cluster.changed"));
            if(isClusterChangeDetected){
                LOGGER.log(Level.SEVERE, "[PC][FAILOVER] Cluster change detected.");
                // To removing rocksdb.data.
                FileUtils.deleteDirectory(SERVER_HOME.resolve("rocksdb").resolve("data"));
                FileUtils.deleteDirectory(SERVER_HOME.resolve("ColDB").resolve("rocksdb").resolve("data"));
                // To resyncing ColDB if the current node is promoted to Primary.
                if(PCAppNodeService.INSTANCE().getNodeConfigManager().get(PCAppDistribution.INSTANCE().getNodeId()).orElseThrow().getPcAppNodeDetails().getDeploymentType() == 1){
                    LOGGER.log(Level.SEVERE, "[PC][FAILOVER] Current node is promoted to DC. Creating CStore Resync Lock");
                    Path resyncLockPath = Path.of(SERVER_HOME.toString(),"bin","ha_cstore_resync.lock");
                    // The existence check avoids the FileAlreadyExistsException that
                    // Files.createFile raises when the lock is left over from an earlier run.
                    if (!Files.exists(resyncLockPath)){
                        Files.createFile(resyncLockPath);
                    }
                }
                PCDBSysConfig.getINSTANCE().setSystemConfigValue("is.cluster.changed", "false", String.valueOf(System.currentTimeMillis()));
            } else {
                LOGGER.log(Level.INFO, "[PC][FAILOVER] No cluster change detected.");
            }
        }catch (Exception ex){
            LOGGER.log(Level.INFO, "[PC][FAILOVER] Problem while handling cluster change", ex);
            throw new RuntimeException(ex);
        }

    }

    /**
     * Runs each startup step in a fixed order before delegating to the parent.
     * handleZAOPSecurityConfig and validateHAStartup catch and log their own failures, so they
     * never stop startup. Failures from the other steps are wrapped in RuntimeException.
     */
    @Nonnull
    @Override
    protected Optional<JSONObject> getModifiedNodeDetails() {
        try{
            LOGGER.log(Level.INFO, "Retrieving Application's modified details for startup");
            addReqProcessors();
            handleZAOPSecurityConfig();
            LicenseValidatorTask.scheduleTask();
            addLicenseManagers();
            validateHAStartup();
            LOGGER.log(Level.INFO, "[PC][LICENSE] Initializing license during startup");
            LeaderPromotionHandler.recoverPendingCriticalFiles();

            ZROPLicenseUtil.initializeLicenseDuringStartUp();
            return super.getModifiedNodeDetails();
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * Runs only when HA is enabled and this is a standby takeover. It looks up the PCHADetails row
     * whose IP_ADDRESS matches the HA "ipaddr" property. If that row exists and its status is not
     * ACTIVE, the instance stops. No matching row means no action. Errors, including those
     * rethrown from the lambda, reach the outer catch and are only logged.
     */
    private void validateHAStartup() {
        if(OPHAUtil.isHAEnabled() && OPHAUtil.isStandbyTakeover()) {
            LOGGER.log(Level.INFO, "[HA] Validating HA takeover");
            try {
                String ipAddr = OPHAUtil.getHAProperties().getProperty("ipaddr");
                Criteria criteria = new Criteria(new Column("PCHADetails", "IP_ADDRESS"), ipAddr, 0);
                PCHANodeService.INSTANCE().getNodeConfigManager().getByCriteria(criteria)
                        .ifPresent(pchaNode -> {
                            try {
                                if(pchaNode.getNodeStatus().getStatusCode() != NodeStatus.ACTIVE.getStatusCode()){
                                    WrapperUtils.stopNormally("License has been violated. Shutting down the instance");
                                }
                            } catch (Exception e) {
                                LOGGER.log(Level.INFO, "[HA] Problem while validating takeover ", e);
                                throw new RuntimeException(e);
                            }
                        });
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "[HA] Problem while validating HA startup", e);
            }
        }
    }

    /**
     * Each license processor is registered under the name its own manager reports, so dispatched
     * license requests reach the matching processor. The controller processor uses a fixed name.
     */
    private void addReqProcessors() throws Exception {
        PCRequestDispatcher.INSTANCE().addRequestProcessor("CONTROLLER_REGISTER_PROCESSOR", ControllerAutoRegisterProcessor.getInstance());
        PCRequestDispatcher.INSTANCE().addRequestProcessor(MultiAppLicenseManager.getInstance().getLicenseReqProcessorName(), MultiAppLicReqProcessor.getInstance());
        PCRequestDispatcher.INSTANCE().addRequestProcessor(HALicenseManager.getInstance().getLicenseReqProcessorName(), HALicReqProcessor.getInstance());
    }

    private void handleZAOPSecurityConfig(){
        try{
            // Runs first so that AppResources holds the server paths before the antivirus and HSTS
            // handlers run. Any failure skips the remaining handlers but is only logged.
            loadAppProps();
            AntivirusHandler antivirusHandler = new AntivirusHandler();
            antivirusHandler.handleForHA();
            HSTSHandler hstsHandler = new HSTSHandler();
            hstsHandler.handleForHA();
        }catch (Exception ex){
            LOGGER.log(Level.INFO, "[PC] Problem while handling antivirus and HSTS config for HA", ex);
        }
    }

    /**
     * Adds three managers under the keys MULTIAPP, CONTROLLER and HA to the shared validator task.
     */
    private void addLicenseManagers(){
        LicenseValidatorTask.getInstance().addLicenseManager("MULTIAPP", MultiAppLicenseManager.getInstance());
        LicenseValidatorTask.getInstance().addLicenseManager("CONTROLLER", ControllerLicenseManager.getInstance());
        LicenseValidatorTask.getInstance().addLicenseManager("HA", HALicenseManager.getInstance());
    }

    @Override
    protected Optional<LicenseManager<PCAppNode>> getLicenseManager() {
        return Optional.of(MultiAppLicenseManager.getInstance());
    }

    /**
     * Returns early on the primary app. Otherwise it removes the snapshots, localdfsnonimgfiles
     * and Backup relative paths, then saves the node with DELETED status. If saving the status
     * fails, the exception is rethrown unchecked and the stop call is never reached.
     */
    @Override
    protected void cleanupImpl() {
        if (PCAppDistribution.INSTANCE().isPrimaryApp()) {
            LOGGER.log(Level.INFO, "[PC] Primary instance cannot be cleaned up");
            return;
        }

        // clean up the files not needed
        ConsoleOut.println("Going to cleanup files");
        CleanupFilesImpl.builder()
                .relativeCleanupFileList(List.of(Paths.get("snapshots"), Paths.get("localdfsnonimgfiles"), Paths.get("Backup")))
                .build()
                .execute();

        PCAppNode appNode = PCAppDistribution.INSTANCE().getCurrentNode();
        appNode.setNodeStatus(NodeStatus.DELETED.getStatusCode());
        CodeBlockExecutor.runAsUnchecked(() -> PCAppNodeService.INSTANCE().getNodeConfigManager().update(appNode));
        WrapperUtils.stopNormally("Cleanup completed. Shutting down the instance");
    }

    /**
     * When server.home is set, both server.dir and server.home are set to it, and
     * "<server.home>/conf/app.properties" is loaded; for example "/opt/srv" gives
     * "/opt/srv/conf/app.properties". Otherwise server.dir is only copied into server.home when it
     * is present, and no file is loaded.
     */
    private void loadAppProps() throws IOException
    {
        if (System.getProperty("server.home") != null)
        {
            AppResources.setProperty("server.dir", System.getProperty("server.home"));
            AppResources.setProperty("server.home", System.getProperty("server.home"));
            AppResources.load(null, System.getProperty("server.home")+File.separator+"conf"+File.separator+"app.properties");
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
        // Restarts the whole process with an empty message instead of reloading the license in
        // place.
        WrapperUtils.restart("");
    }

    @Nonnull
    @Override
    protected Integer getWebServerPort() {
        // Uses the same server.xml lookup as the default node register. A checked failure is
        // rethrown unchecked, and a non-numeric value makes Integer.valueOf throw.
        String port = CodeBlockExecutor.getWithUncheckedException(() -> PCCommonUtils.getPropertyFromServerXMLFile("port", "https", Paths.get(SERVER_HOME.toString(), "conf", "server.xml").toString()));
        return Integer.valueOf(port);
    }

    @Nonnull
    @Override
    protected String getBuildVersion() {
        // during patch upgrade, use the version stored in the PCAppNode table instead of the build number from the product properties
        if(Boolean.getBoolean("isPatchUpgrade")) {
            // Boolean.getBoolean is true only when the isPatchUpgrade system property equals
            // "true", ignoring case. getOrThrow fails when the current node id has no stored row.
            PCAppNode appNode = CodeBlockExecutor.getWithUncheckedException( () -> getNodeService().getNodeConfigManager().getOrThrow(getNodeId()));
            return appNode.getVersion();
        }
        // Throws NullPointerException if BUILDNUMBER is absent; otherwise the value is returned
        // trimmed.
        return ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER").trim();
    }
}
