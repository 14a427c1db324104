/*
 * Installs the FaaSCTL command-line tool on a remote node over gRPC and records deployment
 * progress. deploy holds the object lock while it refuses a run that is already going or an
 * install already COMPLETED, then hands runDeploymentLogic to a single background thread and
 * returns at once. That logic opens one channel from the adapter's gRPC config and runs four
 * stages in order: agent ping and root check, binary push, unzip, and configuration, which writes
 * properties, copies secrets and a dependency zip, and runs faasctl init. The worker thread clears
 * the shared isRunning flag when the run ends.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.onpremise.microservices.AbstractMicroServiceUtil;
import com.adventnet.zoho.db.onpremise.microservices.ServiceSettingsAdapter;
import com.adventnet.zoho.db.onpremise.microservices.configRegistry.model.ServiceConfig;
import com.adventnet.zoho.db.onpremise.microservices.enums.DeploymentStage;
import com.adventnet.zoho.db.onpremise.microservices.grpc.FileTransferAction;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCChannelBuilder;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCCommandExecutor;
import com.zoho.onprem.agent.deployment.client.AgentDeployManager;
import com.zoho.onprem.agent.tasks.impl.ConfFileTaskContext;
import com.zoho.onprem.agent.tasks.impl.FileDMLTaskContext;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.filesync.PCGrpcFileTransfer;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CodeStudioServiceUtil extends AbstractMicroServiceUtil {
    private static final Logger LOGGER = Logger.getLogger(CodeStudioServiceUtil.class.getName());
    /**
     * One worker thread, so deployments that are submitted run one after another and never in
     * parallel.
     */
    private final ExecutorService deploymentExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService operationExecutor = Executors.newSingleThreadExecutor();

    /**
     * Seeds progressStatus with the stage name saved in the database.
     */
    protected CodeStudioServiceUtil(ServiceConfig config, ServiceSettingsAdapter adapter) {
        super(config, adapter);
        this.progressStatus = loadStateFromDB().name();
    }

    /**
     * These keys are the names CodeStudioService looks up in actionHandlers, so renaming one on
     * either side breaks that operation.
     */
    @Override
    protected void registerCustomActions() {
        actionHandlers.put("deploy", this::deploy);
        actionHandlers.put("startService", this::startService);
        actionHandlers.put("stopService", this::stopService);
        actionHandlers.put("upgradeService", this::upgradeService);
    }

    // ---------------------------------------------------------------------
    // 1. Deploy
    // ---------------------------------------------------------------------
    public synchronized JSONObject deploy(ZDBRequest request) {
        JSONObject result = new JSONObject();

        // The check here and the set of isRunning below both happen inside this synchronized
        // method, so two concurrent callers cannot both start a run.
        if (isRunning) {
            result.put("status", false);
            result.put("message", "Deployment is already running.");
            result.put("stage", this.progressStatus);
            return result;
        }

        // Read fresh from the database on each call: once the stored stage is COMPLETED, deploy
        // refuses and reports that stage without touching the remote node.
        DeploymentStage dbStage = loadStateFromDB();
        if (dbStage == DeploymentStage.COMPLETED) {
            result.put("status", false);
            result.put("message", "Code Studio is already installed and configured.");
            result.put("stage", dbStage.name());
            return result;
        }

        isRunning = true;
        updateProgress(dbStage.toString());
        adapter.saveDeploymentProgress(dbStage.name(), null);
        // submit returns at once, so the reply below carries only the stage known at submission
        // and not the result of the run.
        deploymentExecutor.submit(() -> {
            try {
                runDeploymentLogic(adapter);
            } finally {
                // Runs even if runDeploymentLogic throws, so a failed run never leaves deploy
                // locked out.
                this.isRunning = false;
            }
        });

        result.put("status", true);
        result.put("message", "Deployment started in background.");
        result.put("stage", this.progressStatus);
        return result;
    }

    // ---------------------------------------------------------------------
    // CORE DEPLOYMENT LOGIC
    // ---------------------------------------------------------------------
    private void runDeploymentLogic(ServiceSettingsAdapter adapter) {
        // The config map must hold host as a String and port as an Integer; another type fails the
        // cast, and a null port fails unboxing, before any stage runs.
        Map<String, Object> gRPCConfig = adapter.getGrpcConfig();
        String host = (String) gRPCConfig.get("host");
        int port = (Integer) gRPCConfig.get("port");

        // A blank host stops the run before a channel is built, so nothing needs closing on this
        // path.
        if (host.isBlank()) {
            this.isRunning = false;
            LOGGER.log(Level.SEVERE, "gRPC host is blank.");
            return;
        }

        Long serverId = (Long) gRPCConfig.get("serverId");
        // The same host, port and token are passed to closeChannel in the finally block to release
        // this channel.
        GrpcChannel finalChannel = GRPCChannelBuilder.buildChannel(host, port, adapter.getServiceAuthToken());

        // Stages run strictly in order: an exception thrown from executeStage skips every later
        // stage and lands in the catch below.
        try {
            executeStage(DeploymentStage.PING_GRPC_AGENT, () -> {
                if (validateConnection(finalChannel)) throw new Exception("Cannot connect to gRPC Agent.");
                validateRootUser(finalChannel);
            });

            // 2. Push the FaaSCTL zip to Apps
            executeStage(DeploymentStage.PUSH_BINARY, () -> pushCodeStudioBinaries(finalChannel));

            // A false return from the unzip step becomes an exception, so REGISTER never runs on a
            // node where extraction failed.
            executeStage(DeploymentStage.START_INSTALLATION, () -> {
                if (!startInstall(finalChannel)) throw new Exception("Installation script failed.");
            });

            // 4. Configure and start the FaaS server (Final Step)
            executeStage(DeploymentStage.REGISTER, () -> configureService(finalChannel, host));
        } catch (Exception e) {
            // Failures end here with only a log entry; deploy has already answered its caller, so
            // nothing is rethrown.
            LOGGER.log(Level.SEVERE, "AutoML Deployment Failed", e);
        } finally {
            this.isRunning = false;
            GRPCChannelBuilder.closeChannel(host, port, adapter.getServiceAuthToken());
        }
    }

    private void validateRootUser(GrpcChannel channel) throws Exception {
        GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
        Map<String, String> result = executor.executeCommand("Apps", java.util.List.of("id", "-u"));
        // id -u prints the numeric user id, so the agent is accepted only when the command exits
        // with 0 and prints exactly 0 once trimmed, which is the id of root.
        if (result.get("exitCode").equals("0") && "0".equals(result.get("output").trim())) {
            return;
        }
        throw new Exception("Root user validation failed.");
    }

    private void pushCodeStudioBinaries(GrpcChannel channel) throws Exception {
        FileTransferAction fileTransferAction = new FileTransferAction(channel);

        fileTransferAction.sendFile("microservice"+ File.separator+"faasctl_1.0.0.zip","Apps"+File.separator+"faasctl_1.0.0.zip");

    }

    private boolean startInstall(GrpcChannel channel) throws Exception {
        GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
        // Extraction runs in Apps and writes into it, which creates the faasctl folder that later
        // commands use as their working directory.
        Map<String, String> result = executor.executeCommand("Apps",
                java.util.List.of("unzip", "faasctl_1.0.0.zip", "-d", "."));

        // Delete the zip file after extraction
        executor.executeCommand("Apps",
                java.util.List.of("rm", "faasctl_1.0.0.zip"));

        // Only the unzip exit code decides the result; the zip is removed before this check either
        // way, and the outcome of rm is ignored.
        if (!result.get("exitCode").equals("0")) {
            LOGGER.log(Level.SEVERE, "Unzip command failed: " + result.get("stderr"));
            return false;
        }
        return true;
    }

    private void configureService(GrpcChannel channel,String host) throws Exception {
        // Step 1 - Update userpod.properties on the target machine
        updateCodeStudioProperties(channel);

        // Step 2 - Push the secret keys to the target machine
        pushSecretKeys(channel);

        // Step 3 - Start the FaaS server in the target machine
        GRPCCommandExecutor getInterfaceCommand = new GRPCCommandExecutor(channel);
        Map<String, String> getInterfaceResult = getInterfaceCommand.executeCommand("Apps",
                java.util.List.of("/bin/bash", "-c",
                "ip -o addr show | grep -F -- \"$1\" | awk '{print $2}'", "bash", host));
        String netInterface = getInterfaceResult.get("output").trim();
        if (netInterface.isEmpty()) {
            throw new Exception("Failed to find network interface for host: " + host);
        }

        GRPCCommandExecutor runCommand = new GRPCCommandExecutor(channel);
        // Runs in the extracted Apps/faasctl folder with the interface name as $1; its output is
        // only logged, so this stage finishes as long as no exception is thrown.
        Map<String, String> result = runCommand.executeCommand("Apps" + File.separator + "faasctl",
                java.util.List.of("/bin/bash", "-c",
                        "./faasctl init \"$1\"", "bash", netInterface));
        LOGGER.log(Level.INFO, "FaaSCTL initialization result: {0}", result.get("output"));

    }

    private void pushSecretKeys(GrpcChannel channel) throws Exception {
        // Clearing the remote onprem folder first leaves it holding only what conf/Serverless
        // holds now, with no keys left from an earlier run.
        deleteCurrentSecrets(channel);
        Path sourceRoot = Paths.get("conf", "Serverless");
        Path destinationRoot = Paths.get("Apps", "faasctl", "sdk", "secrets", "onprem");
        PCGrpcFileTransfer.getInstance().transferToNode(FileSyncInfo.getDefaultFileSyncInfo(sourceRoot.toString()),
                destinationRoot.toString(), channel);

        // Transfer dependencies -- Using nio path for os independent behaviour.
        Path dependenciesSrc = Paths.get("microservice", "za_s14_lib_v1.zip");
        // This destination matches the DEPENDENCIES entry codestudio:za_s14_lib_v1.zip that is
        // written to userpod.properties.
        Path dependenciesDest = Paths.get("Apps", "faasctl", "dependencies_home", "codestudio",
                "za_s14_lib_v1.zip");


        PCGrpcFileTransfer.getInstance().transferToNode(FileSyncInfo.getDefaultFileSyncInfo(dependenciesSrc.toString()),
                dependenciesDest.toString(), channel);
    }

    private void deleteCurrentSecrets(GrpcChannel channel) throws Exception {
        FileDMLTaskContext secrets = FileDMLTaskContext.builder().
                relativeDeleteList(Arrays.asList(Paths.get("Apps", "faasctl", "sdk", "secrets", "onprem").toString())).build();
        AgentDeployManager.getInstance().deployNode("DEFAULT_DEPLOY_PROCESSOR", new HashMap<>(),
                new ArrayList<>(List.of(secrets)), channel);
    }

    private void updateCodeStudioProperties(GrpcChannel channel) throws Exception {
        try {
            // The base URL is the server alias followed by /codestudio/, and it becomes the DFSURL
            // property.
            String codeStudioUrl = ZADomainAPI.getServerAliasUrl(null) + "/codestudio/";

            Map<String, String> codeStudioProps = new HashMap<>();
            codeStudioProps.put("DFSURL", codeStudioUrl);
            codeStudioProps.put("DEPENDENCIES", "codestudio:za_s14_lib_v1.zip");

            ConfFileTaskContext confFileTaskContext = ConfFileTaskContext.builder().
                    filePath(Paths.get("Apps", "faasctl", "conf", "userpod.properties").toString()).
                    addOrUpdateList(codeStudioProps).build();

            Map<String, Object> confUpdater = AgentDeployManager.getInstance().deployNode("DEFAULT_DEPLOY_PROCESSOR",
                    new HashMap<>(), new ArrayList<>(List.of(confFileTaskContext)), channel);

            // A missing status counts as failure, so only an explicit success lets configuration
            // continue.
            if (!confUpdater.getOrDefault("status", "failure").equals("success")) {
                throw new Exception("Failed to update userpod.properties for Code Studio");
            }
        } catch (Exception e) {
            // Every failure, including the one thrown just above, is logged here once and rethrown
            // wrapped, which ends the REGISTER stage.
            LOGGER.log(Level.SEVERE, "Failed to update userpod.properties for Code Studio", e);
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
}
