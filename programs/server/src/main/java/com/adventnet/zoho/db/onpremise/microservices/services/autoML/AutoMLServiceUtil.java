/*
 * Deploys, starts and stops the DSML (AutoML) service on a remote machine through a gRPC agent,
 * and exposes these as named request actions. deployAutoML hands runDeploymentLogic to a single
 * background thread, which runs fixed stages in order: reach the agent, push the installer files,
 * install, register with IAM and as a node, start and wait for the service, then record completion
 * and local settings. startService and stopService work only once the stored stage is COMPLETED;
 * they reach the agent through the channel kept for the saved node id and run the remote script on
 * a second background thread. Two flags keep requests apart: isRunning for deployment and
 * isOperationRunning for start and stop.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.autoML;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.microservices.AbstractMicroServiceUtil;
import com.adventnet.zoho.db.onpremise.microservices.PingService;
import com.adventnet.zoho.db.onpremise.microservices.ServiceSettingsAdapter;
import com.adventnet.zoho.db.onpremise.microservices.configRegistry.model.ServiceConfig;
import com.adventnet.zoho.db.onpremise.microservices.enums.DeploymentStage;
import com.adventnet.zoho.db.onpremise.microservices.grpc.FileTransferAction;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCChannelBuilder;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCCommandExecutor;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCXMLFileActionHandler;
import com.adventnet.zoho.db.onpremise.microservices.iam.IAMRegistry;
import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.AutoMLApi;
import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.config.node.MLNode;
import com.adventnet.zoho.db.onpremise.payments.LicenseMapping;
import com.adventnet.zoho.db.onpremise.payments.LicenseMappingManager;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.settings.addon.enums.KeyAction;
import com.adventnet.zoho.db.onpremise.settings.addon.util.ZropAddonUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.bi.automl.AutoMLUtil;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.core.components.general.config.LicensedAppNode;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.license.PCNodeGracePeriodTracker;
import com.zoho.sas.container.AppResources;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AutoMLServiceUtil extends AbstractMicroServiceUtil {

    private static final Logger LOGGER = Logger.getLogger(AutoMLServiceUtil.class.getName());
    /**
     * Deployment and start/stop tasks get separate single-thread executors, so each kind runs one
     * task at a time and a start or stop is never queued behind a long deployment.
     */
    private final ExecutorService deploymentExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService operationExecutor = Executors.newSingleThreadExecutor();

    protected AutoMLServiceUtil(ServiceConfig config, ServiceSettingsAdapter adapter) {
        super(config, adapter);
    }

    @Override
    public void registerCustomActions() {
        // The cast gives each method reference a target type, so the public ZDBRequest overloads
        // are bound rather than the private ones of the same name that take a GrpcChannel.
        actionHandlers.put("deployAutoML", (Function<ZDBRequest, JSONObject>) this::deployAutoML);
        actionHandlers.put("startService", (Function<ZDBRequest, JSONObject>) this::startService);
        actionHandlers.put("stopService", (Function<ZDBRequest, JSONObject>) this::stopService);
        actionHandlers.put("upgradeService", (Function<ZDBRequest, JSONObject>) this::upgradeService);
    }

    /**
     * Being synchronized makes the isRunning check and set below one step, so two concurrent
     * requests cannot both pass the check and start two deployments.
     */
    public synchronized JSONObject deployAutoML(ZDBRequest request) {
        JSONObject result = new JSONObject();

        // Only one deployment at a time. The flag is set below and cleared in runDeploymentLogic's
        // finally block, by the task if that logic fails before its try, or here if the task
        // cannot be submitted.
        if (isRunning) {
            result.put("status", false);
            result.put("message", "Deployment is already running.");
            result.put("stage", progressStatus);
            return result;
        }

        // The stage is read from the database rather than from memory, so an install finished
        // before a restart is still reported as complete.
        DeploymentStage dbStage = loadStateFromDB();

        if (dbStage == DeploymentStage.COMPLETED) {
            result.put("status", false);
            result.put("message", "AutoML is already installed and configured.");
            result.put("stage", dbStage.name());
            return result;
        }

        isRunning = true;
        // The current stage is recorded in memory and in the database before the task is queued,
        // so a status read right after this call already shows it.
        updateProgress(dbStage.toString());
        adapter.saveDeploymentProgress(dbStage.name(), null);

        try {
            deploymentExecutor.submit(() -> {
                LOGGER.log(Level.INFO, "Starting autoML deployment process");
                try {
                    runDeploymentLogic(adapter);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "AutoML Deployment Failed", e);
                    isRunning = false;
                }
                LOGGER.log(Level.INFO, "AutoML deployment process completed");
            });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to start deployment thread", e);
            isRunning = false;
            result.put("status", false);
            result.put("message", "Deployment executor is not available. Please restart the service.");
            result.put("stage", dbStage.name());
            return result;
        }

        result.put("status", true);
        result.put("message", "Deployment started in background.");
        // This is normally the stage set above, unless the background task has already moved it
        // on.
        result.put("stage", progressStatus);
        return result;
    }

    /**
     * Returns null when the node lookup fails, so the "grpc down" message is then formatted with
     * null instead of a name.
     */
    private String getServerName(Long mlNodeId) {
        try {
            return getNode(mlNodeId).getServerEntity().getServerName();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to get server name", e);
            return null;
        }
    }

    /**
     * startService and stopService are not synchronized, so this synchronized check-and-set is
     * what stops two operations starting at once; since the flag is shared, a start also blocks a
     * stop until its wait ends.
     */
    private synchronized boolean tryStartOperation() {
        if (isOperationRunning) {
            return false;
        }
        isOperationRunning = true;
        return true;
    }

    public JSONObject startService(ZDBRequest request) {
        I18NMap i18n = I18NAPI.get(request);
        JSONObject result = new JSONObject();
        boolean status;
        String message;
        DeploymentStage currentStage = loadStateFromDB();

        if (currentStage != DeploymentStage.COMPLETED) {
            status = false;
            message = i18n.g("zaop.automl.service.not.installed");
        } else {
            final Long mlNodeId = adapter.getNodeId();
            GrpcChannel channel = AutoMLApi.INSTANCE().getGrpcChannelManager().get(mlNodeId);
            // validateConnection returning true is treated as the agent being unreachable here, so
            // the request ends at once without pinging DSML.
            if (validateConnection(channel)) {
                status = false;
                message = i18n.f("zaop.automl.grpc.down", new Object[]{getServerName(mlNodeId)});
                result.put("status", status);
                result.put("message", message);
                return result;
            }
            // The service is pinged first so that starting a running service just reports success
            // and sets no flag.
            boolean isServiceUp = pingDSMLService(channel);
            if (isServiceUp) {
                status = true;
                message = "Service is already running.";
            } else {
                if (!tryStartOperation()) {
                    status = false;
                    message = i18n.g("zaop.automl.operation.running");
                } else {
                    // Set by tryStartOperation before submit and cleared in the task's finally
                    // block after the sleep. This blocks repeated clicks during the fixed settle time.
                    operationExecutor.submit(() -> {
                        try {
                            startService(channel);
                            // Keep the operation marked as running for a minute while the service starts
                            Thread.sleep(60000L);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Failed to start AutoML service", e);
                            // The task runs as a Runnable under submit, so this exception is kept
                            // in the discarded Future; the caller has already been told the start
                            // was initiated.
                            throw new RuntimeException(e);
                        } finally {
                            isOperationRunning = false;
                        }
                    });
                    status = true;
                    message = "Service start initiated.";
                }
            }
        }

        result.put("status", status);
        result.put("message", message);
        return result;
    }

    /**
     * Mirrors startService, except the target state is stopped, the remote command is shutdown.sh,
     * and the flag is held for 30 seconds.
     */
    public JSONObject stopService(ZDBRequest request) {
        I18NMap i18n = I18NAPI.get(request);
        JSONObject result = new JSONObject();
        boolean status;
        String message;
        DeploymentStage currentStage = loadStateFromDB();

        if (currentStage != DeploymentStage.COMPLETED) {
            status = false;
            message = i18n.g("zaop.automl.service.not.installed");
        } else {
            final Long mlNodeId = adapter.getNodeId();
            GrpcChannel channel = AutoMLApi.INSTANCE().getGrpcChannelManager().get(mlNodeId);
            if (validateConnection(channel)) {
                status = false;
                message = i18n.f("zaop.automl.grpc.down", new Object[]{getServerName(mlNodeId)});
                result.put("status", status);
                result.put("message", message);
                return result;
            }
            boolean isServiceUp = pingDSMLService(channel);
            if (!isServiceUp) {
                status = true;
                message = "Service is already stopped.";
            } else {
                if (!tryStartOperation()) {
                    status = false;
                    message = i18n.g("zaop.automl.operation.running");
                } else {
                    operationExecutor.submit(() -> {
                        try {
                            stopService(channel);
                            // Keep the operation marked as running for 30 seconds while the service stops
                            Thread.sleep(30000L);
                        } catch (Exception e) {
                            // As in startService, this exception stays in the unused Future, so
                            // the failure shows only through the flag being cleared.
                            throw new RuntimeException(e);
                        } finally {
                            isOperationRunning = false;
                        }
                    });
                    status = true;
                    message = "Service stop initiated.";
                }
            }
        }

        result.put("status", status);
        result.put("message", message);
        return result;
    }

    public JSONObject upgradeService(ZDBRequest request) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        result.put("message", "Not implemented yet.");
        return result;
    }

    /**
     * Each stage's lambda throws to stop the run, so a later stage starts only after the ones
     * before it have completed without an exception; a failure lands in the catch below and leaves
     * the deployment unmarked as complete.
     */
    private void runDeploymentLogic(ServiceSettingsAdapter adapter) {
        LOGGER.log(Level.INFO, "Starting AutoML deployment logic inside runDeploymentLogic");

        Map<String, Object> gRPCConfig = adapter.getGrpcConfig();
        String host = (String) gRPCConfig.get("host");
        // The port is stored as a String and parsed here, before the try; a non-numeric value
        // throws here and is caught by the task in deployAutoML, which clears isRunning.
        int port = Integer.parseInt((String) gRPCConfig.get("port"));
        Long serverId = (Long) gRPCConfig.get("serverId");

        LOGGER.log(Level.INFO, "AutoML deployment logic - gRPC Config: Host: {0}, Port: {1}, ServerId: {2}", new Object[]{host, port, serverId});

        // The channel is built from the saved host, port and service token, and the finally block
        // closes it with the same three values.
        GrpcChannel finalChannel = GRPCChannelBuilder.buildChannel(host, port, adapter.getServiceAuthToken());
        try {
            LOGGER.log(Level.INFO, "Starting deployment stages for AutoML - Pinging gRPC Agent");
            executeStage(DeploymentStage.PING_GRPC_AGENT, () -> {
                if (validateConnection(finalChannel)) {
                    throw new Exception("Cannot connect to gRPC Agent.");
                }
            });

            LOGGER.log(Level.INFO, "Starting deployment stages for AutoML - Pushing AutoML files");
            executeStage(DeploymentStage.PUSH_BINARY, () -> pushAutoMLFiles(finalChannel));

            LOGGER.log(Level.INFO, "Starting deployment stages for AutoML - Starting installation");
            executeStage(DeploymentStage.START_INSTALLATION, () -> {
                if (!startInstall(finalChannel)) {
                    throw new Exception("Installation script failed.");
                }
            });

            LOGGER.log(Level.INFO, "Starting deployment stages for AutoML - Registering AutoML App");
            executeStage(DeploymentStage.REGISTER, () -> {
                // The DSML HTTPS port is read from the installed conf before IAM setup because
                // both the IAM service URL and the node registration need it; a null here is
                // rejected by configureIAMAndKeys.
                String mlPort = readPropsFromRemoteFile(finalChannel, "Apps/DSML/conf", "port.properties", "dsml.https.port");
                configureIAMAndKeys(finalChannel, gRPCConfig, mlPort);
                registerAutoMLApp(serverId, port, Integer.parseInt(mlPort));
            });

            LOGGER.log(Level.INFO, "Starting deployment stages for AutoML - Starting AutoML Service");
            executeStage(DeploymentStage.START, () -> {
                startService(finalChannel);
                // The start command returns at once, so this ping with 300000L is what decides
                // whether the START stage succeeds.
                if (!pingService(finalChannel, 300000L)) {
                    throw new Exception("DSML Service did not start in expected time.");
                }
            });

            // requireNonNull throws if an add-on key cannot be built, which skips the steps that
            // mark the deployment COMPLETED.
            SettingsManager.getAddOnSettingsManager().addSetting(Objects.requireNonNull(ZropAddonUtil.getAddonDBEntryKey("dsml", KeyAction.IS_UPTO_DATE)), "true");
            SettingsManager.getAddOnSettingsManager().addSetting(Objects.requireNonNull(ZropAddonUtil.getAddonDBEntryKey("dsml", KeyAction.IS_DOWNLOADED)), "true");
            SettingsManager.getAddOnSettingsManager().addSetting(Objects.requireNonNull(ZropAddonUtil.getAddonDBEntryKey("dsml", KeyAction.IS_UPDATE_AVAILABLE)), "false");

            // updateMLProps and updateTrailDate catch and log their own errors, so COMPLETED is
            // recorded even when either of them fails.
            updateMLProps(finalChannel);
            updateProgress(DeploymentStage.COMPLETED.name());
            updateStateInDB(DeploymentStage.COMPLETED);
            updateTrailDate();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "AutoML Deployment Failed", e);
        } finally {
            // Cleared whether the stages succeeded or not, so a failed deployment can be retried
            // with a new request.
            isRunning = false;
            GRPCChannelBuilder.closeChannel(host, port, adapter.getServiceAuthToken());
        }
    }

    private void updateMLProps(GrpcChannel channel) {
        try {
            Map<String, String> dsmlConfig = getServiceConfig(channel);
            Properties properties = new Properties();
            String autoMlUrl = "https://" + dsmlConfig.get("host") + ":" + dsmlConfig.get("port");
            properties.setProperty("conn.automl.host.url", autoMlUrl);
            // The URL is set in the running AppResources and also written to conf/app.properties
            // under server.home, so it holds after a restart too.
            AppResources.setProperty("conn.automl.host.url", autoMlUrl);
            ZDBFileUtil.writeIntoPropertyFile(System.getProperty("server.home") + File.separator + "conf" + File.separator + "app.properties", properties);
            setMLInstallationPath(channel);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to update ML properties", e);
        }
    }

    private void updateTrailDate() {
        try {
            LicenseMappingManager licManager = LicenseMappingManager.getInstance();
            // Uses the same feature id that getFeatureId returns.
            Collection<LicenseMapping> mlTrail = licManager.getMappingsByFeatureId(144L);
            if (!mlTrail.isEmpty()) {
                // When several mappings exist, only the first in the collection's iteration order
                // gets the new created time.
                LicenseMapping mlMapping = mlTrail.stream().findFirst().get();
                ConverterUtils.setNewValue(mlMapping, "CREATEDTIME", System.currentTimeMillis());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to update trail date", e);
        }
    }

    private void setMLInstallationPath(GrpcChannel channel) {
        try {
            String dsmlHome = getHomeDir(channel);
            adapter.setInstalledPath(dsmlHome);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to set ML installation path", e);
        }
    }

    private void pushAutoMLFiles(GrpcChannel channel) throws Exception {
        FileTransferAction fileTransferAction = new FileTransferAction(channel);
        // The downloaded binary goes to Apps/dsml.bin, and the local installer text file is sent
        // as Apps/autoMLInstaller.sh, which startInstall runs from the Apps directory.
        fileTransferAction.sendFile(config.downloadPath(), "Apps/dsml.bin");
        fileTransferAction.sendFile("conf" + File.separator + "autoMLInstaller.txt", "Apps/autoMLInstaller.sh");
    }

    private boolean startInstall(GrpcChannel channel) throws Exception {
        GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
        Map<String, String> result = executor.executeCommand("Apps", List.of("bash", "autoMLInstaller.sh", "5000"));
        // Success is judged only by this marker text appearing in the command output, not by an
        // exit code.
        return result.get("output").contains("DSML Installation Successful");
    }

    private void configureIAMAndKeys(GrpcChannel channel, Map<String, Object> gRPCConfig, String mlPort) throws Exception {
        if (mlPort == null) throw new Exception("Could not read DSML port from remote file.");

        String dsmlServer = "https://" + gRPCConfig.get("host") + ":" + mlPort;
        // The service is registered under "aiops" with a URL built from the agent host and DSML
        // port, and the private key read next is taken from the same registry entry.
        IAMRegistry.getInstance().addService("aiops", "AutoML", "AutoML Service", dsmlServer, dsmlServer, 1, dsmlServer, 1, 1, 1004, "aiops", 0);
        String dsmlPrivateKey = IAMRegistry.getInstance().getISCPrivateKey("aiops");
        String dsmlHome = getHomeDir(channel);
        String iamUrl = APIFactoryProvider.getZRGeneralUtil().getServerURL() + "/iam";
        GRPCXMLFileActionHandler xmlHandler = new GRPCXMLFileActionHandler(channel);
        // When the key is null or blank, both XML files are left unchanged and no error is raised.
        if (dsmlPrivateKey != null && !dsmlPrivateKey.isBlank()) {
            // Each call targets the property element whose name attribute matches and sets its
            // value attribute, one for the private key and one for the IAM URL.
            xmlHandler.handleXMLFile(dsmlHome, "webapps/ROOT/WEB-INF/conf/security-privatekey.xml", "property", Map.of("name", "internalrequest.privatekey"), Map.of("value", dsmlPrivateKey));
            xmlHandler.handleXMLFile(dsmlHome, "webapps/ROOT/WEB-INF/security-properties.xml", "property", Map.of("name", "com.adventnet.iam.internal.server"), Map.of("value", iamUrl));
        }
    }

    private void registerAutoMLApp(Long serverId, int gRPCPort, int mlPort) throws Exception {
        // The node keeps the service token and gRPC port, so later lookups of the saved node id
        // can reach the same agent.
        GrpcEntity grpcEntity = GrpcEntity.builder().accessToken(adapter.getServiceAuthToken()).useInterceptor(true).grpcPort(gRPCPort).build();
        NodeConnectionDetails nodeConnectionDetails = NodeConnectionDetails.builder().serverId(serverId).port(mlPort).build();
        // Both grace period dates start at zero for a newly added node.
        PCNodeGracePeriodTracker gracePeriodTracker = PCNodeGracePeriodTracker.builder().gracePeriodStartDate(0L).gracePeriodExpiryDate(0L).build();
        long currentTime = System.currentTimeMillis();
        MLNode mlNode = MLNode.builder().nodeName("DSML").createdTime(currentTime).modifiedTime(currentTime).serverTypeId(AutoMLApi.SERVER_TYPE.getServerId()).activeStatusCode(ActiveStatus.ACTIVE.getStatusCode()).grpcEntity(grpcEntity).nodeConnDetails(nodeConnectionDetails).gracePeriodTracker(gracePeriodTracker).build();
        Object id = AutoMLApi.INSTANCE().getNodeService().getNodeConfigManager().add(mlNode);
        // The id returned by the node manager is saved through the adapter; startService and
        // stopService later read it back with getNodeId to find the channel.
        adapter.saveNodeId(id.toString());
    }

    private void startService(GrpcChannel channel) throws Exception {
        GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
        // nohup with output discarded and a trailing & runs the app in the background, so this
        // call returns before the service is up and callers must ping or wait.
        executor.executeCommand("Apps/DSML/bin", List.of("sh", "-c", "nohup sh app_ctl.sh run > /dev/null 2>&1 &"));
    }

    private void stopService(GrpcChannel channel) throws Exception {
        GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
        executor.executeCommand("Apps/DSML/bin", List.of("sh", "shutdown.sh"));
    }

    private String getHomeDir(GrpcChannel channel) throws Exception {
        GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
        // pwd run inside Apps/DSML gives the absolute install path; trim drops the trailing
        // newline from the output.
        return executor.executeCommand("Apps/DSML", List.of("pwd")).get("output").trim();
    }

    private boolean pingDSMLService(GrpcChannel channel) {
        // Passes -1L, unlike the 300000L wait used right after a fresh start during deployment.
        return pingService(channel, -1L);
    }

    @Override
    protected LicensedAppNode getNode(Long nodeId) throws Exception {
        // An id with no stored node throws, and getServerName turns that into a null name.
        return (LicensedAppNode) AutoMLApi.INSTANCE().getNodeService().getNodeConfigManager().get(nodeId).orElseThrow(() -> new Exception("Node not found for ID: " + nodeId));
    }

    @Override
    protected String getPort(GrpcChannel channel, LicensedAppNode node) {
        // Reads the same remote file and key as the REGISTER stage, so both see the same DSML
        // port.
        return readPropsFromRemoteFile(channel, "Apps/DSML/conf", "port.properties", "dsml.https.port");
    }

    /**
     * The DSML installer runs as the agent's user, so no further check of the machine is needed
     * once the agent answers.
     */
    @Override
    protected boolean afterGrpcPing(GrpcChannel channel) {
        return true;
    }

    @Override
    protected PingService createPingService(String host, int port) {
        return new DSMLPingService(host, port);
    }

    @Override
    public boolean isEnabledForPlan(Long zsoId, ZDBRequest request) throws Exception {
        return AutoMLUtil.isAutoMLEnabledForPlan(-1L, request);
    }

    @Override
    public boolean isTrialAvailable(ZDBRequest request) throws Exception {
        return AutoMLUtil.isTrialAvailable(request);
    }

    @Override
    public int getFeatureId() {
        // updateTrailDate queries license mappings with this same id.
        return 144;
    }
}
