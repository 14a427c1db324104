/*
 * Installs a code-execution service on a remote node through a gRPC agent and registers that node
 * locally. A "deploy" action checks the persisted stage, marks the utility as running and hands
 * the work to a single background thread. That thread builds one gRPC channel and runs five stages
 * in order through the inherited executeStage: connectivity and root check, binary push, unzip,
 * configuration plus node registration, then start and ping. The isRunning flag and
 * progressStatus, both inherited, are the state shared between the request thread and the worker.
 * The start, stop and upgrade actions only answer that they are not implemented.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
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
import com.zoho.bi.dxengine.DXEngineUtil;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CodeStudioServiceUtil extends AbstractMicroServiceUtil {


    private static final Logger LOGGER = Logger.getLogger(CodeStudioServiceUtil.class.getName());

    /**
     * One worker thread means submitted deployments run one at a time, in submission order; the
     * isRunning guard in deploy normally keeps it to one queued job.
     */
    private final ExecutorService deploymentExecutor = Executors.newSingleThreadExecutor();

    private final ExecutorService operationExecutor = Executors.newSingleThreadExecutor();

    protected CodeStudioServiceUtil(ServiceConfig config, ServiceSettingsAdapter adapter) {
        super(config, adapter);
        // The reported stage starts from the persisted value, so a fresh instance reports where
        // the last saved deployment stopped rather than a default.
        this.progressStatus = loadStateFromDB().name();
    }

    @Override
    protected void registerCustomActions() {
        actionHandlers.put("deploy", (Function<ZDBRequest, JSONObject>) this::deploy);
        // The cast to Function<ZDBRequest, JSONObject> picks the public startService(ZDBRequest)
        // overload, not the private startService(GrpcChannel, String) used during deployment.
        actionHandlers.put("startService", (Function<ZDBRequest, JSONObject>) this::startService);
        actionHandlers.put("stopService", (Function<ZDBRequest, JSONObject>) this::stopService);
        actionHandlers.put("upgradeService", (Function<ZDBRequest, JSONObject>) this::upgradeService);
    }

    /**
     * The method is synchronized so two concurrent calls cannot both read isRunning as false
     * before it is set below. It returns at once; a true status only means the job was queued.
     */
    public synchronized JSONObject deploy(ZDBRequest request) {
        JSONObject result = new JSONObject();

        if (isRunning) {
            result.put("status", false);
            result.put("message", "Deployment is already running.");
            result.put("stage", progressStatus);
            return result;
        }
        // The stage is read from storage rather than memory, so a completion saved by an earlier
        // run still blocks a second install.
        DeploymentStage dbStage = loadStateFromDB();

        if (dbStage == DeploymentStage.COMPLETED) {
            result.put("status", false);
            result.put("message", "Code Studio is already installed and configured.");
            result.put("stage", dbStage.name());
            return result;
        }

        // The flag is set under the lock before submitting; the worker clears it in the finally
        // block of runDeploymentLogic or in the catch below.
        this.isRunning = true;
        updateProgress(dbStage.toString());
        adapter.saveDeploymentProgress(dbStage.name(), null);

        // runDeploymentLogic only catches inside its try, so a failure before it, such as a
        // non-numeric port or a missing host, surfaces here as a RuntimeException; the catch
        // resets isRunning so a later deploy can start.
        deploymentExecutor.submit(() -> {
            try {
                runDeploymentLogic(adapter);
            } catch (RuntimeException e) {
                this.isRunning = false;
                throw e;
            }
        });

        result.put("status", true);
        result.put("message", "Deployment started in background.");
        // This is the stage that updateProgress set above, not a later one, since the worker may
        // not have begun yet.
        result.put("stage", this.progressStatus);
        return result;
    }

    private void runDeploymentLogic(ServiceSettingsAdapter adapter) {
        // The config map must hold "host" and "port" as strings and "serverId" as a Long; the
        // casts and parseInt throw if not.
        Map<String, Object> gRPCConfig = adapter.getGrpcConfig();

        String host = (String) gRPCConfig.get("host");
        int port = Integer.parseInt((String) gRPCConfig.get("port"));

        // Returning here happens before any channel is built, so there is nothing to close.
        if (host.isBlank()) {
            this.isRunning = false;
            LOGGER.log(Level.SEVERE, "gRPC host is blank.");
            return;
        }

        Long serverId = (Long) gRPCConfig.get("serverId");
        // The agent port goes into the node's gRPC entity and this fixed value into its connection
        // details: registerService(serverId, port, 7443) binds gRPCPort to port and port to 7443.
        int serverPort = 7443;
        // A single channel serves every stage; the finally block closes it with the same host,
        // port and token it was built with.
        GrpcChannel finalChannel = GRPCChannelBuilder.buildChannel(host, port, this.adapter.getServiceAuthToken());

        // The stages share one try, so the first exception skips every later stage and is only
        // logged below, not rethrown.
        try {

            executeStage(DeploymentStage.PING_GRPC_AGENT, () -> {
                if (validateConnection(finalChannel)) {
                    throw new Exception("Cannot connect to gRPC Agent.");
                }

                validateRootUser(finalChannel);
            });

            executeStage(DeploymentStage.PUSH_BINARY, () -> {
                pushCodeStudioBinaries(finalChannel);
            });

            executeStage(DeploymentStage.START_INSTALLATION, () -> {
                if (!startInstall(finalChannel)) {
                    throw new Exception("Installation script failed.");
                }
            });

            executeStage(DeploymentStage.REGISTER, () -> {
                configureService(finalChannel, host);
                registerService(serverId, port, serverPort);
            });

            executeStage(DeploymentStage.START, () -> {
                startService(finalChannel, host);
                // The 300000L limit is passed unchanged to the inherited pingService; a false
                // result fails the START stage.
                if (!pingService(finalChannel, 300000L)) {
                    throw new Exception("DSML Service did not start in expected time.");
                }
            });

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "AutoML Deployment Failed", e);

        } finally {
            // Cleared on every outcome so a later deploy request is accepted; the stored stage is
            // left as executeStage last wrote it.
            this.isRunning = false;
            GRPCChannelBuilder.closeChannel(host, port, adapter.getServiceAuthToken());
        }
    }
    /**
     * Runs "id -u" on the node. Both the exit code and the trimmed output must be "0"; an output
     * of "1000" from a non-root account fails.
     */
    private void validateRootUser(GrpcChannel channel) throws  Exception {
        GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
        Map<String, String> result = executor.executeCommand("", List.of("id", "-u"));

        if (!result.get("exitCode").equals("0") || !"0".equals(result.get("output").trim())) {
           throw new Exception("Root user validation failed.");
        }
    }

    private void pushCodeStudioBinaries(GrpcChannel channel) throws  Exception {
        FileTransferAction fileTransferAction = new FileTransferAction(channel);
        // The remote name Apps/faasctl_1.0.0.zip must match what startInstall unzips and removes.
        fileTransferAction.sendFile(this.config.downloadPath(), "Apps"+ File.separator+"faasctl_1.0.0.zip");
    }

    private boolean startInstall(GrpcChannel channel) throws  Exception {
        GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);

        // The archive unpacks inside Apps, and later steps use Apps/faasctl as their working
        // directory. It is removed whatever the unzip outcome, and only the unzip exit code
        // decides the result.
        Map<String, String> result = executor.executeCommand("Apps", List.of("unzip", "faasctl_1.0.0.zip", "-d", "."));
        executor.executeCommand("Apps", List.of("rm", "faasctl_1.0.0.zip"));

        if (!result.get("exitCode").equals("0")) {
            LOGGER.log(Level.SEVERE, "Unzip command failed: " + result.get("stderr"));
            return false;
        }
        return true;
    }


    /**
     * The order is properties, then secrets, then cloud-app registration. A throw here ends the
     * REGISTER stage before registerService, so no node record is added.
     */
    private void configureService(GrpcChannel channel, String host) throws  Exception {
        updateCodeStudioProperties(channel);
        pushSecretKeys(channel);
        registerMVMInCloudApp(host);
    }

    /**
     * The grace period tracker starts with both dates at zero. The id returned by the node config
     * manager is stored through the adapter as a string, and getNode later looks it up.
     */
    private void registerService(Long serverId, int gRPCPort, int port) throws  Exception {
        GrpcEntity grpcEntity = GrpcEntity.builder()
                .accessToken(this.adapter.getServiceAuthToken())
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

        long currentTime = System.currentTimeMillis();

        CSNode csNode = CSNode.builder()
                .nodeName("codestudio".toUpperCase(Locale.ROOT)) // Configuring service Name as node Name.
                .createdTime(currentTime)
                .modifiedTime(currentTime)
                .serverTypeId(CSApi.SERVER_TYPE.getServerId())
                .activeStatusCode(ActiveStatus.ACTIVE.getStatusCode())
                .grpcEntity(grpcEntity)
                .nodeConnDetails(nodeConnectionDetails)
                .gracePeriodTracker(gracePeriodTracker)
                .build();

        Object id = CSApi.INSTANCE().getNodeService().getNodeConfigManager().add(csNode);
        this.adapter.saveNodeId(id.toString());
    }

    @Override
    protected LicensedAppNode getNode(Long nodeId) throws Exception {
        // An empty result from the node config manager becomes an Exception naming the id.
        return (LicensedAppNode) CSApi.INSTANCE().getNodeService().getNodeConfigManager().get(nodeId).orElseThrow(()-> new Exception("Node not found for ID: "+nodeId));
    }

    @Override
    protected PingService createPingService(String host, int port) {
        return new CodeStudioPingService(host, port);
    }

    private void  startService(GrpcChannel channel, String host) throws  Exception{
        GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
        // The host is passed as a positional argument so it is never parsed by the shell
        Map<String, String> result = executor.executeCommand("Apps", List.of("/bin/bash", "-c", "ip -o addr show | awk -v h=\"$1\" '{split($4, a, \"/\"); if (a[1] == h) {print $2; exit}}'", "_", host));
        // Empty output means no line of "ip -o addr show" had the host as its address, so no
        // interface on the node carries that address.
        String netInterface = result.get("output").trim();

        if (netInterface.isEmpty()) {
            throw new Exception("Failed to find network interface for host: " + host);
        }

        // Then the command to start the service with the found network interface
        GRPCCommandExecutor startServer = new GRPCCommandExecutor(channel);
        // Only the output is logged and the exit code is not checked here; whether the service
        // came up is judged by the ping in the START stage.
        Map<String, String> startServerResult = startServer.executeCommand("Apps"+ File.separator+"faasctl", List.of("/bin/bash", "-c", "./faasctl init " + netInterface));
        LOGGER.log(Level.INFO, "Faasctl initialization result: {0}", startServerResult.get("output"));
    }

    private void pushSecretKeys(GrpcChannel channel) throws  Exception{
        // Delete existing secrets before pushing new ones
        deleteCurrentSecrets(channel);

        // Old secrets are deleted first so files removed locally do not linger on the node after
        // conf/Serverless is copied over.
        Path sourceRoot = Paths.get("conf", "Serverless");
        Path destinationRoot = Paths.get("Apps", "faasctl", "sdk", "secrets", "onprem");

        PCGrpcFileTransfer.getInstance().transferToNode(
                FileSyncInfo.getDefaultFileSyncInfo(sourceRoot.toString()),
                destinationRoot.toString(),
                channel
        );

        // Push the dependency library archive
        Path dependenciesSrc = Paths.get("microservice", "codestudio", "za_s14_lib_v1.zip");
        // The local za_s14_lib_v1.zip is stored under dependencies_home/codestudio as
        // za_python_lib_v1.zip, the name that updateCodeStudioProperties writes as
        // "codestudio:za_python_lib_v1.zip".
        Path dependenciesDest = Paths.get("Apps", "faasctl", "dependencies_home", "codestudio", "za_python_lib_v1.zip");

        PCGrpcFileTransfer.getInstance().transferToNode(
                FileSyncInfo.getDefaultFileSyncInfo(dependenciesSrc.toString()),
                dependenciesDest.toString(),
                channel
        );

    }
    private void registerMVMInCloudApp(String host) throws Exception {
        // register mvm in cloud app
        CodeStudioInternalService csService = new CodeStudioInternalService();

        // Both responses are only logged; this step fails the stage only if a call throws.
        String response = csService.addContainerHost(host, "32", "120000", "1000000", "100", "0");
        // log the response
        LOGGER.log(Level.INFO, "Register MVM in Cloud App response: {0}", response);
        String addTestInstance = csService.addTestInstance("");
        LOGGER.log(Level.INFO, "Add Test Instance response: {0}", addTestInstance);
    }

    private void deleteCurrentSecrets(GrpcChannel channel) throws Exception {
        // The deleted path must stay equal to destinationRoot in pushSecretKeys, or old secrets
        // would survive next to new ones.
        FileDMLTaskContext secrets = FileDMLTaskContext.builder()
                .relativeDeleteList(
                        Arrays.asList(Paths.get("Apps", "faasctl", "sdk", "secrets", "onprem").toString())
                )
                .build();
        // The returned status map is not inspected here, unlike the properties update.
        AgentDeployManager.getInstance().deployNode("DEFAULT_DEPLOY_PROCESSOR", new HashMap<>(), new ArrayList<>(List.of(secrets)), channel);

    }

    private void updateCodeStudioProperties(GrpcChannel channel) throws Exception {
        try {
                String codeStudioUrl = ZADomainAPI.getServerAliasUrl(null) + "/codestudio/";
                Map<String, String> codeStudioProps = new HashMap<>();
                codeStudioProps.put("DFSURL", codeStudioUrl);
                codeStudioProps.put("DEPENDENCIES", "codestudio:za_python_lib_v1.zip");
                ConfFileTaskContext confFileTaskContext = ConfFileTaskContext.builder().filePath(Paths.get("Apps", "faasctl", "conf", "userpod.properties").toString()).addOrUpdateList(codeStudioProps).build();
                Map<String, Object> confUpdater = AgentDeployManager.getInstance().deployNode("DEFAULT_DEPLOY_PROCESSOR", new HashMap<>(), new ArrayList<>(List.of(confFileTaskContext)), channel);
                // getOrDefault makes a missing "status" count as failure; only the exact string
                // "success" passes.
                if(!confUpdater.getOrDefault("status","failure").equals("success")) {
                    throw new Exception("Failed to update userpod.properties for Code Studio");
                }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to update userpod.properties for Code Studio", e);
            // Every failure, including the one thrown just above, is logged and then wrapped, so
            // callers see an Exception whose cause is the original.
            throw new Exception(e);
        }
    }

    /**
     * Always reports failure; the deployment uses the private startService overload instead.
     */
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
        // The plan check is delegated to DXEngineUtil with -1L and the request.
        return DXEngineUtil.codeStudioEnabledForPlan(-1L, request);
    }

    @Override
    public boolean isTrialAvailable(ZDBRequest request) throws Exception {
        return DXEngineUtil.isTrialAvailable(request);
    }

    @Override
    public int getFeatureId() {
        return 145;
    }

}
