/*
 * Installs and registers the Code Studio service on a remote host through a gRPC agent, and
 * exposes it as a microservice with deploy, start, stop and upgrade actions. A deploy request is
 * guarded by the synchronized isRunning flag and the stored deployment stage. It then hands
 * runDeploymentLogic to a single-thread executor and returns at once. The background run checks
 * that the agent runs as root, pushes and unzips the faasctl archive, writes userpod.properties
 * and the secrets, adds a CSNode, starts faasctl on the interface that owns the host address, and
 * registers the host with the cloud app. The add-on settings, the COMPLETED stage and the trial
 * date are written only after every stage passes, and once the channel is built the finally block
 * clears isRunning and closes it.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.codestudio.CodeStudioInternalService;
import com.adventnet.zoho.db.onpremise.microservices.AbstractMicroServiceUtil;
import com.adventnet.zoho.db.onpremise.microservices.PingService;
import com.adventnet.zoho.db.onpremise.microservices.ServiceSettingsAdapter;
import com.adventnet.zoho.db.onpremise.microservices.configRegistry.model.ServiceConfig;
import com.adventnet.zoho.db.onpremise.microservices.enums.DeploymentStage;
import com.adventnet.zoho.db.onpremise.microservices.grpc.FileTransferAction;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCChannelBuilder;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCCommandExecutor;
import com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.CSApi;
import com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.config.node.CSNode;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.settings.addon.enums.KeyAction;
import com.adventnet.zoho.db.onpremise.settings.addon.util.ZropAddonUtil;
import com.zoho.bi.dxengine.DXEngineUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.onprem.agent.deployment.client.AgentDeployManager;
import com.zoho.onprem.agent.tasks.impl.ConfFileTaskContext;
import com.zoho.onprem.agent.tasks.impl.FileDMLTaskContext;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.filesync.PCGrpcFileTransfer;
import com.zoho.onprem.fw.pc.core.components.general.config.LicensedAppNode;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.license.PCNodeGracePeriodTracker;
import com.zoho.reports.integ.AdapterUtil;
import com.zoho.sas.container.AppResources;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CodeStudioServiceUtil extends AbstractMicroServiceUtil {
    private static final Logger LOGGER = Logger.getLogger(CodeStudioServiceUtil.class.getName());

    /**
     * Because this executor has a single thread, submitted deployments run one after another and
     * never overlap on this instance.
     */
    private final ExecutorService deploymentExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService operationExecutor = Executors.newSingleThreadExecutor();

    protected CodeStudioServiceUtil(ServiceConfig config, ServiceSettingsAdapter adapter) {
        super(config, adapter);
        // Seeds progressStatus from the stage saved in the database, so status reports after a
        // restart reflect the persisted stage.
        this.progressStatus = loadStateFromDB().name();
    }

    /**
     * Runs after a successful gRPC ping. The agent counts as usable only if validateRootUser
     * passes; any exception is logged and turned into false instead of being propagated.
     */
    @Override
    protected boolean afterGrpcPing(GrpcChannel channel) {
        try {
            validateRootUser(channel);
        } catch ( Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to validate root user", e);
            return false;
        }

        return true;
    }

    @Override
    protected void registerCustomActions() {
        actionHandlers.put("deploy", this::deploy);
        actionHandlers.put("startService", this::startService);
        actionHandlers.put("stopService", this::stopService);
        actionHandlers.put("upgradeService", this::upgradeService);
    }

    /**
     * Being synchronized makes the isRunning check and the isRunning = true below one step, so two
     * concurrent requests cannot both start a deployment. The call refuses when a run is active or
     * the stored stage is COMPLETED; otherwise it returns at once while the work continues on
     * deploymentExecutor.
     */
    public synchronized JSONObject deploy(ZDBRequest request) {
        JSONObject result = new JSONObject();
        if (this.isRunning) {
            result.put("status", false);
            result.put("message", "Deployment is already running.");
            result.put("stage", this.progressStatus);
            return result;
        }

        final DeploymentStage dbStage = this.loadStateFromDB();
        if (dbStage == DeploymentStage.COMPLETED) {
            result.put("status", false);
            result.put("message", "Code Studio is already installed and configured.");
            result.put("stage", dbStage.name());
            return result;
        }

        // The flag is set before submitting, so a request that arrives while the task waits in the
        // queue is already refused.
        this.isRunning = true;
        this.updateProgress(dbStage.toString());
        this.adapter.saveDeploymentProgress(dbStage.name(), null);
        // The user and ticket are read here on the request thread and captured by the task, which
        // passes them to registerMVMInCloudApp at the end of the run.
        User user = ZAAccountsUtil.getCurrentUser();
        String ticket = IAMUtil.getCurrentTicket();

        deploymentExecutor.submit(() -> {
            try {
                runDeploymentLogic(this.adapter, user, ticket);
            } catch (RuntimeException e) {
                this.isRunning = false;
                throw e;
            }
        });
        result.put("status", true);
        result.put("message", "Deployment started in background.");
        // The stage reported here is the one set above, not the outcome of the background run.
        result.put("stage", this.progressStatus);
        return result;
    }

    /**
     * Runs the install stages in order on the deployment thread, and each executeStage wraps one
     * step that throws on failure. The add-on flags, the COMPLETED state and the trial date below
     * are reached only if no stage call throws, and any exception is logged, not rethrown.
     */
    private void runDeploymentLogic(ServiceSettingsAdapter adapter, User user, String ticket) {
        final Map<String, Object> gRPCConfig = adapter.getGrpcConfig();
        String host = (String) gRPCConfig.get("host");
        // The port is stored as a string and parsed here, outside the try, so a bad value fails
        // before any channel is built.
        int port = Integer.parseInt((String) gRPCConfig.get("port"));
        // A blank host returns early, so isRunning is cleared by hand: the finally block below is
        // not reached from here.
        if(host.isBlank()) {
            isRunning = false;
            LOGGER.log(Level.SEVERE, "gRPC host is blank.");
            return;
        }
        Long serverId = (Long) gRPCConfig.get("serverId");
        // The channel is built from host, port and token, and the finally block closes it with the
        // same three values.
        final GrpcChannel finalChannel = GRPCChannelBuilder.buildChannel(host, port, adapter.getServiceAuthToken());

        try {
            // validateRootUser throws unless the agent reports UID 0, which stops the deployment
            // before any file is pushed.
            executeStage(DeploymentStage.PING_GRPC_AGENT, () -> {
                if (this.validateConnection(finalChannel)) {
                    throw new Exception("Cannot connect to gRPC Agent.");
                }
                validateRootUser(finalChannel);
            });
            
            // Pushes the archive that startInstall then unzips; both steps use the name
            // faasctl.zip under Apps.
            executeStage(DeploymentStage.PUSH_BINARY, () -> this.pushCodeStudioBinaries(finalChannel));
            executeStage(DeploymentStage.START_INSTALLATION, () -> {
                if (!this.startInstall(finalChannel)) {
                    throw new Exception("Installation script failed.");
                }
            });
            // Properties and secrets are written before the node is added. The agent's gRPC port
            // becomes the node's grpcPort, and the fixed 7443 becomes its connection port.
            executeStage(DeploymentStage.REGISTER, () -> {
                this.configureService(finalChannel, host);
                this.registerService(serverId, port, 7443);
            });
            // startService runs only when the first check fails, so a service that is already up
            // is not initialised again. The second check, given 300000, must then succeed or the
            // stage throws. Cloud-app registration comes last, after the service answers.
            executeStage(DeploymentStage.START, () -> {
                if(!pingService(finalChannel, -1L)) {
                    startService(finalChannel, host);
                }
                if(!pingService(finalChannel, 300000L)) {
                    throw new Exception("DSML Service did not start in expected time.");
                }

                this.registerMVMInCloudApp(host, user, ticket);
            });

            // mark the add-on as downloaded and up to date
            SettingsManager.getAddOnSettingsManager().addSetting(Objects.requireNonNull(ZropAddonUtil.getAddonDBEntryKey("codestudio", KeyAction.IS_UPTO_DATE)), "true");
            SettingsManager.getAddOnSettingsManager().addSetting(Objects.requireNonNull(ZropAddonUtil.getAddonDBEntryKey("codestudio", KeyAction.IS_DOWNLOADED)), "true");
            SettingsManager.getAddOnSettingsManager().addSetting(Objects.requireNonNull(ZropAddonUtil.getAddonDBEntryKey("codestudio", KeyAction.IS_UPDATE_AVAILABLE)), "false");

            this.setInstallationPath(finalChannel, "faasctl");
            
            this.updateProgress(DeploymentStage.COMPLETED.name());
            this.updateStateInDB(DeploymentStage.COMPLETED);
            // Passes the same id that getFeatureId returns.
            updateTrailDate(145L);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Code Studio Deployment Failed", e);
        } finally {
            // This runs on success and on failure alike, so a failed stage never leaves the deploy
            // action locked.
            this.isRunning = false;
            GRPCChannelBuilder.closeChannel(host, port, adapter.getServiceAuthToken());
        }
    }

    /**
     * Runs id -u with an empty working directory. It passes only when exitCode is "0" and the
     * trimmed output is "0", the numeric id of root.
     */
    private void validateRootUser(GrpcChannel channel) throws Exception {
        GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
        Map<String, String> result = executor.executeCommand("", List.of("id", "-u"));
        if (!result.get("exitCode").equals("0") || !"0".equals(result.get("output").trim())) {
            throw new Exception("Root user validation failed.");
        }
    }
    
    private void pushCodeStudioBinaries(GrpcChannel channel) throws Exception {
        FileTransferAction fileTransferAction = new FileTransferAction(channel);
        fileTransferAction.sendFile(config.downloadPath(), "Apps"+File.separator+"faasctl.zip");
    }

    /**
     * Unzips into Apps, and later stages expect Apps/faasctl to exist afterwards. The archive is
     * removed whatever the unzip result, and only the unzip exit code decides the return value.
     */
    private boolean startInstall(final GrpcChannel channel) throws Exception {
        final GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
        final Map<String, String> result = executor.executeCommand("Apps", List.of("unzip", "faasctl.zip", "-d", "."));
        
        // cleanup
        executor.executeCommand("Apps", List.of("rm", "faasctl.zip"));

        if(!result.get("exitCode").equals("0")) {
            LOGGER.log(Level.SEVERE, "Unzip command failed: " + result.get("stderr"));
            return false;
        }
        return true;
    }

    private void configureService(GrpcChannel channel, String host) throws Exception {
        this.updateCodeStudioProperties(channel);
        this.pushSecretKeys(channel);
    }

    /**
     * The gRPC port goes into GrpcEntity together with the service auth token and the interceptor
     * flag set to true, while port becomes the connection port in NodeConnectionDetails. Both
     * grace-period dates start at 0.
     */
    private void registerService(Long serverId, int gRPCPort, int port) throws Exception {
        GrpcEntity grpcEntity = GrpcEntity.builder()
                .accessToken(adapter.getServiceAuthToken())
                .useInterceptor(true)
                .grpcPort(gRPCPort)
                .build();

        NodeConnectionDetails nodeConnectionDetails = NodeConnectionDetails.builder()
                .serverId(serverId)
                .port(port)
                .build();

        PCNodeGracePeriodTracker gracePeriodTracker = PCNodeGracePeriodTracker.builder()
                .gracePeriodStartDate(0L)
                .gracePeriodExpiryDate(0L)
                .build();

        final long currentTime = System.currentTimeMillis();

        // The node name is CODESTUDIO, the created and modified times share one timestamp, and the
        // node starts ACTIVE.
        CSNode csNode = CSNode.builder().nodeName("codestudio".toUpperCase(Locale.ROOT))
                .createdTime(currentTime)
                .modifiedTime(currentTime)
                .serverTypeId(CSApi.SERVER_TYPE.getServerId())
                .activeStatusCode(ActiveStatus.ACTIVE.getStatusCode())
                .grpcEntity(grpcEntity)
                .nodeConnDetails(nodeConnectionDetails)
                .gracePeriodTracker(gracePeriodTracker)
                .build();

        // The id returned by the node config manager is saved through the adapter; getNode looks
        // nodes up by such an id.
        Object id = CSApi.INSTANCE().getNodeService().getNodeConfigManager().add(csNode);
        LOGGER.log(Level.INFO, "CodeStudio Service has successfully Added with node id - {0}", id.toString());
        this.adapter.saveNodeId(id.toString());
    }

    @Override
    protected LicensedAppNode getNode(Long nodeId) throws Exception {
        return (LicensedAppNode) CSApi.INSTANCE().getNodeService()
                .getNodeConfigManager().get(nodeId)
                .orElseThrow(() -> new Exception("Node not found for ID: " + nodeId));
    }

    @Override
    protected PingService createPingService(String host, int port) {
        return new CodeStudioPingService(host, port);
    }

    private void startService(GrpcChannel channel, String host) throws Exception {
        GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
        // host is single-quoted for the shell
        Map<String, String> result = executor.executeCommand("Apps", List.of("/bin/bash", "-c", "ip -o addr show | awk -v h='" + host.replace("'", "'\\''") + "' '{split($4, a, \"/\"); if (a[1] == h) {print $2; exit}}'"));
        String netInterface = result.get("output").trim();
        LOGGER.log(Level.INFO, "starting in the interface - {0}", netInterface);

        // When nothing matches, for instance when a hostname is given in place of an address, the
        // output is empty and the start is stopped.
        if (netInterface.isEmpty()) {
            throw new Exception("Failed to find network interface for host: " + host);
        }

        GRPCCommandExecutor startServer = new GRPCCommandExecutor(channel);
        Map<String, String> startServerResult = startServer.executeCommand("Apps"+File.separator+"faasctl", List.of("/bin/bash", "-c", "./faasctl init " + netInterface));
        // A null result from faasctl init is only logged; the START stage then relies on the ping
        // that follows to detect a failure.
        if(startServerResult == null) {
            LOGGER.log(Level.INFO, "Faasctl initialization result is null, So Something has Failed");
        } else {
            LOGGER.log(Level.INFO, "Faasctl initialization result: {0}", startServerResult.get("output"));
        }
    }

    /**
     * Old secrets are deleted first, so files removed from conf/Serverless do not linger on the
     * node.
     */
    private void pushSecretKeys(GrpcChannel channel) throws Exception {
        //taking the keys from conf/Serverless and push it to the targeted directory

        // delete the contents of the secret directory before pushing
        deleteCurrentSecrets(channel);

        Path sourceRoot = Paths.get("conf", "Serverless");
        Path destinationRoot = Paths.get("Apps", "faasctl", "sdk", "secrets", "onprem");

        PCGrpcFileTransfer.getInstance().transferToNode(
                FileSyncInfo.getDefaultFileSyncInfo(sourceRoot.toString()),
                destinationRoot.toString(),
                channel
        );

        // Uses the first dependency link whose type is dependencyArtifact, ignoring case. If there
        // is none, get() throws NoSuchElementException out of this method.
        ServiceConfig.DownloadLink downloadLink = config.getDependencyLinks().stream().filter(link -> "dependencyArtifact".equalsIgnoreCase(link.getType())).findFirst().get();

        Path dependenciesSrc = Paths.get("microservice", "codestudio", downloadLink.getFileName());
        // The file is renamed on the node to cs_lib.zip under dependencies_home/codestudio,
        // matching the DEPENDENCIES value codestudio:cs_lib.zip that updateCodeStudioProperties
        // writes.
        Path dependenciesDest = Paths.get("Apps", "faasctl", "dependencies_home", "codestudio", "cs_lib.zip");

        PCGrpcFileTransfer.getInstance().transferToNode(
                FileSyncInfo.getDefaultFileSyncInfo(dependenciesSrc.toString()),
                dependenciesDest.toString(),
                channel
        );
    }

    /**
     * Adds host as a container host in the cloud app, then sets STATUS=1 on its
     * ZCloudContainerAddress row in a separate transaction. It then waits five seconds and adds a
     * test instance for the configured stack version, which defaults to "14".
     */
    private void registerMVMInCloudApp(final String host, final User user, final String ticket) throws Exception {
        LOGGER.log(Level.INFO, "MVM registration has been started in Cloud app");
        CodeStudioInternalService csService = new CodeStudioInternalService();

        final String response = csService.addContainerHost(
                host, "32", "120000", "1000000", "100", "0", user, ticket
        );

        LOGGER.log(Level.INFO, "Register MVM in Cloud App response: {0}", response);

        Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();

        TransactionUtil.invokeInNewTransaction(callBackData -> {
            // Single quotes in host are doubled so the value stays inside the SQL string literal.
            int result = SQLQueryAPI.executeUpdate("update ZCloudContainerAddress set STATUS=1 where ADDRESS='"+host.replace("'", "''")+"';", adapter);
            LOGGER.log(Level.INFO, "[Code studio] Rows updated: {0}", result);
            return true;
        }, null);

        Thread.sleep(5000);

        String addTestInstance = csService.addTestInstance(
                AppResources.getProperty("zbi.cloud.stack.version", "14"), user, ticket
        );

        LOGGER.log(Level.INFO, "Add Test Instance response: {0}", addTestInstance);
        LOGGER.log(Level.INFO, "MVM registration has been completed in Cloud app");
    }

    /**
     * Sends one delete task for the whole secrets/onprem directory through the default deploy
     * processor; the returned map is not checked.
     */
    private void deleteCurrentSecrets(GrpcChannel channel) throws Exception {
        FileDMLTaskContext secrets = FileDMLTaskContext.builder()
                .relativeDeleteList(Arrays.asList(Paths.get("Apps", "faasctl", "sdk", "secrets", "onprem").toString()))
                .build();

        AgentDeployManager.getInstance().deployNode("DEFAULT_DEPLOY_PROCESSOR", new HashMap<>(), new ArrayList<>(List.of(secrets)), channel);
    }

    /**
     * Adds or replaces two keys in Apps/faasctl/conf/userpod.properties: DFSURL, set to the server
     * URL followed by /codestudio/, and DEPENDENCIES.
     */
    private void updateCodeStudioProperties(GrpcChannel channel) throws Exception {
        try {
            final String codeStudioUrl = APIFactoryProvider.getZRGeneralUtil().getServerURL() + "/codestudio/";

            Map<String, String> codeStudioProps = new HashMap<>();
            codeStudioProps.put("DFSURL", codeStudioUrl);
            codeStudioProps.put("DEPENDENCIES", "codestudio:cs_lib.zip");

            ConfFileTaskContext confFileTaskContext = ConfFileTaskContext.builder()
                    .filePath(Paths.get("Apps", "faasctl", "conf", "userpod.properties").toString())
                    .addOrUpdateList(codeStudioProps)
                    .build();

            Map<String, Object> confUpdater =
                    AgentDeployManager.getInstance().deployNode("DEFAULT_DEPLOY_PROCESSOR", new HashMap<>(), new ArrayList<>(List.of(confFileTaskContext)), channel);

            // A missing status counts as failure; only the exact string success passes.
            if(!confUpdater.getOrDefault("status", "failure").equals("success")) {
                throw new Exception("Failed to update userpod.properties for Code Studio");
            }
        } catch ( Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to update userpod.properties for Code Studio", e);
            // Every failure, including the one thrown just above, is logged here and rethrown
            // wrapped, so the REGISTER stage sees a checked exception.
            throw new Exception(e);
        }
    }

    public JSONObject startService(ZDBRequest request) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        result.put("message", "Not implemented yet.");
        return result;
    }

    public JSONObject stopService(ZDBRequest request) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        result.put("message", "Not implemented yet.");
        return result;
    }

    public JSONObject upgradeService(ZDBRequest request) {
        JSONObject result = new JSONObject();
        result.put("status", false);
        result.put("message", "Not implemented yet.");
        return result;
    }

    @Override
    public boolean isEnabledForPlan(Long zsoId, ZDBRequest request) throws Exception {
        return DXEngineUtil.codeStudioEnabledForPlan(-1L, request);
    }

    @Override
    public boolean isTrialAvailable(ZDBRequest request) throws Exception {
        return DXEngineUtil.isTrialAvailable(request);
    }

    @Override
    public int getFeatureId() {
        // This is the same id that is passed to updateTrailDate after a completed deployment.
        return 145;
    }
}
