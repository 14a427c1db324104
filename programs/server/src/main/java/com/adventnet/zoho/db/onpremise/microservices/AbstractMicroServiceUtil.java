/*
 * Base class for service helpers that route string-named actions to request handlers returning
 * JSON, check a remote host over gRPC, verify downloaded files and drive a staged deployment whose
 * progress is stored through the settings adapter. The constructor fills actionHandlers with the
 * built-in actions and then the subclass's own, so performOperations can route a request by its
 * "action" parameter. Deployment steps go through executeStage, which compares each step against
 * the stage stored through the adapter. Finished stages are skipped on a rerun, and a failure
 * records its message. Subclasses supply the ping service, node lookup, feature ID and plan
 * checks.
 */
package com.adventnet.zoho.db.onpremise.microservices;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.microservices.configRegistry.model.ServiceConfig;
import com.adventnet.zoho.db.onpremise.microservices.enums.DeploymentStage;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCChannelBuilder;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCCommandExecutor;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCPingAction;
import com.adventnet.zoho.db.onpremise.payments.LicenseMapping;
import com.adventnet.zoho.db.onpremise.payments.LicenseMappingManager;
import com.adventnet.zoho.db.onpremise.payments.ZAOPFeatureTrialUtil;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.pc.core.components.general.config.LicensedAppNode;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.io.File;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractMicroServiceUtil implements ServiceConstants {
    /**
     * Maps an action name to its handler. It is a plain HashMap, so a later put with the same name
     * replaces the earlier one, and a subclass can override a built-in action in
     * registerCustomActions.
     */
    public final Map<String, Function<ZDBRequest, JSONObject>> actionHandlers = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger(AbstractMicroServiceUtil.class.getName());

    protected final ServiceSettingsAdapter adapter;
    protected final ServiceConfig config;

    /**
     * Volatile so that a status request on one thread sees values written by a deployment running
     * on another thread. getDeploymentStatus reports isRunning.
     */
    protected volatile boolean isRunning = false;
    protected volatile boolean isOperationRunning = false;
    /**
     * Holds the stage name loaded at construction or last set through updateProgress.
     * getDeploymentStatus reports this value, not a fresh read of the stored stage.
     */
    protected volatile String progressStatus = DeploymentStage.NOT_STARTED.name();

    /**
     * The abstract registerCustomActions runs here, before the subclass constructor body and its
     * field initializers. The override can therefore rely on config and adapter but not on the
     * subclass's instance fields. Built-in actions are registered first, so a custom action with
     * the same name wins.
     */
    protected AbstractMicroServiceUtil(ServiceConfig config, ServiceSettingsAdapter adapter) {
        this.config = config;
        this.adapter = adapter;
        registerDefaultActions();
        registerCustomActions();
        progressStatus = loadStateFromDB().name();
    }

    protected abstract void registerCustomActions();

    /**
     * Called only after a successful ping, on the same open channel. Its result decides whether
     * saveGRPCConfig saves, and pingGrpc reports it as hasRootPrivileges.
     */
    protected abstract boolean afterGrpcPing(GrpcChannel channel);

    private void registerDefaultActions() {
        actionHandlers.put("saveGRPCConfig", this::saveGRPCConfig);
        actionHandlers.put("pingGrpc", this::pingGrpc);
        actionHandlers.put("getGRPCConfig", this::getGRPCConfig);
        actionHandlers.put("getLinksForDownload", this::getLinksForDownload);
        actionHandlers.put("verifyManualInstall", this::verifyManualInstall);
        actionHandlers.put("enableTrial", this::enableTrial);
        actionHandlers.put("getDeploymentStatus", this::getDeploymentStatus);
    }

    /**
     * Saves the port only after a gRPC ping to the server's host succeeds and afterGrpcPing
     * returns true on that channel. An unknown server ID, including the -1 default, leaves the
     * flag false and yields failure with no message.
     */
    private JSONObject saveGRPCConfig(ZDBRequest request) {
        LOGGER.log(Level.INFO, "Saving gRPC config started");
        Long serverID = request.getLongParam(SERVER_ID, -1L);
        int port = request.getIntParam(PORT, -1);
        JSONObject result = new JSONObject();
        try {
            // An AtomicBoolean is used because the lambda below cannot assign a local variable.
            AtomicBoolean isValidToSave = new AtomicBoolean(false);
            Optional<ServerEntity> serverEntity = PCServerAPI.getINSTANCE().getServerManager().get(serverID);
            serverEntity.ifPresent(serverEntity1 -> {
                String host = serverEntity1.getHost();
                GrpcChannel channel = GRPCChannelBuilder.buildChannel(host, port, adapter.getServiceAuthToken());
                isValidToSave.set(new GRPCPingAction(channel).ping());
                if(isValidToSave.get()) {
                    boolean hasRootPrivileges = afterGrpcPing(channel);
                    isValidToSave.set(hasRootPrivileges);
                }
                GRPCChannelBuilder.closeChannel(host, port, adapter.getServiceAuthToken());
            });
            if(isValidToSave.get())  {
                result.put(STATUS, SUCCESS);
                // Status is success once validation passes. Whether the adapter actually stored
                // the config is reported separately in isSaved.
                boolean isSaved =  adapter.saveGrpcConfig(serverID, port);
                result.put("isSaved", isSaved);
            }
            else {
                result.put(STATUS, FAILURE);
            }
        } catch (Exception e) {
            result.put(STATUS, FAILURE);
            result.put(ERROR_MSG, e.getMessage());
        }
        return result;
    }

    /**
     * Unlike saveGRPCConfig, a missing port defaults to 5360, and an unknown server produces an
     * explicit error message. The hasRootPrivileges key is present only when the ping succeeded.
     */
    private JSONObject pingGrpc(ZDBRequest request) {
        LOGGER.log(Level.INFO, "Pinging gRPC service");
        Long serverID = request.getLongParam(SERVER_ID, -1L);
        int port = request.getIntParam(PORT, 5360);
        JSONObject result = new JSONObject();
        try {
            Optional<ServerEntity> serverEntity = PCServerAPI.getINSTANCE().getServerManager().get(serverID);
            serverEntity.ifPresentOrElse(serverEntity1 -> {
                String host = serverEntity1.getHost();
                GrpcChannel channel = GRPCChannelBuilder.buildChannel(host, port, adapter.getServiceAuthToken());
                boolean isAlive =  new GRPCPingAction(channel).ping();
                result.put(STATUS, SUCCESS);
                result.put("isAlive", isAlive);
                if(isAlive) {
                    result.put(HAS_ROOT_PRIVILEGES, afterGrpcPing(channel));
                }
                GRPCChannelBuilder.closeChannel(host, port, adapter.getServiceAuthToken());
            }, () -> {
                result.put(STATUS, FAILURE);
                result.put(ERROR_MSG, "Server with ID " + serverID + " not found");
            });
        } catch (Exception e) {
            result.put(STATUS, FAILURE);
            result.put(ERROR_MSG, e.getMessage());
        }
        return result;
    }

    /**
     * Returns the adapter's stored map directly as JSON, with no status key.
     */
    private JSONObject getGRPCConfig(ZDBRequest request) {
        LOGGER.log(Level.INFO, "Fetching gRPC config");
        Map<String, Object> map =  adapter.getGrpcConfig();
        return new JSONObject(map);
    }

    public JSONObject getLinksForDownload(ZDBRequest request) {
        JSONObject result = new JSONObject();
        result.put(STATUS, SUCCESS);
        result.put("automlPackageUrl", config.getArtifactUrl());
        result.put("pcAgentUrl", config.getGrpcDownloadUrl());
        result.put("copyToPath", config.getFullDownloadPath());
        result.put("downloadLinks", toJsonArray(config.getDownloadLinks()));
        result.put("dependencyUrls", toJsonArray(config.getDependencyLinks()));
        return result;
    }

    /**
     * Flattens each link into an object with its four fields, keeping list order.
     */
    private JSONArray toJsonArray(List<ServiceConfig.DownloadLink> links) {
        JSONArray array = new JSONArray();
        for (ServiceConfig.DownloadLink link : links) {
            JSONObject obj = new JSONObject();
            obj.put("type", link.getType());
            obj.put("downloadUrl", link.getDownloadUrl());
            obj.put("fileName", link.getFileName());
            obj.put("downloadPath", link.getDownloadPath());
            array.put(obj);
        }
        return array;
    }

    /**
     * Checks every download link and then every dependency link for a file under START_PATH,
     * stopping at the first missing one. The download is marked completed only when all files
     * exist, and empty link lists count as verified.
     */
    public JSONObject verifyManualInstall(ZDBRequest request) {
        boolean isFilesAvailable = true;
        for(ServiceConfig.DownloadLink link : config.getDownloadLinks()) {
            File file = new File(START_PATH + File.separator + link.downloadPathWithFileName());
            if (!file.exists()) {
                isFilesAvailable = false;
                break;
            }
        }
        if(isFilesAvailable) {
            for (ServiceConfig.DownloadLink link : config.getDependencyLinks()) {
                File file = new File(START_PATH + File.separator + link.downloadPathWithFileName());
                if (!file.exists()) {
                    isFilesAvailable = false;
                    break;
                }
            }
        }
        if(isFilesAvailable) {
            adapter.setDownloadAsCompleted(true);
        }
        JSONObject result = new JSONObject();
        result.put(STATUS, isFilesAvailable ? SUCCESS : FAILURE);
        result.put(MESSAGE, isFilesAvailable ? "Manual installation verified successfully." : "Failed to verify manual installation. Please ensure that the required files are present in the specified paths.");
        return result;
    }

    /**
     * Uses the subclass's feature ID. Any exception is logged and reported as failure without a
     * message.
     */
    public JSONObject enableTrial(ZDBRequest request) {
        JSONObject result = new JSONObject();
        int featureId = getFeatureId();
        try {
            ZAOPFeatureTrialUtil.enableTrialForFeature(featureId, "true", request);
            result.put(STATUS, SUCCESS);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to enable the trail ", e);
            result.put(STATUS, FAILURE);
        } 
        return result;
    }

    /**
     * Status is false only when a non-empty error message is stored and the stored stage is not
     * COMPLETED. For example, a message with stage COMPLETED still gives status true, and the
     * message is still included.
     */
    public JSONObject getDeploymentStatus(ZDBRequest request) {
        JSONObject result = new JSONObject();
        DeploymentStage currentStage = loadStateFromDB();
        String errorMessage = adapter.getDeploymentMessage();
        // Reports the in-memory progressStatus, which can differ from the currentStage read above.
        result.put(STAGE, progressStatus);
        result.put("isRunning", isRunning);
        boolean hasFailed = errorMessage != null && !errorMessage.isEmpty() && currentStage != DeploymentStage.COMPLETED;
        result.put(STATUS, !hasFailed);
        if (errorMessage != null && !errorMessage.isEmpty()) {
            result.put(MESSAGE, errorMessage);
        }
        return result;
    }

    /**
     * Entry point for routed requests. A blank or absent action raises IllegalArgumentException,
     * and an unregistered one raises UnsupportedOperationException; both propagate as exceptions
     * rather than as a failure JSON.
     */
    public final JSONObject performOperations(ZDBRequest request) {
        String action = request.getParam("action");
        if (action == null || action.isBlank()) {
            throw new IllegalArgumentException("Action parameter is required");
        }
        Function<ZDBRequest, JSONObject> handler = actionHandlers.get(action);
        if (handler == null) {
            throw new UnsupportedOperationException("Action '" + action + "' is not supported");
        }
        return handler.apply(request);
    }

    protected void updateProgress(String status) {
        this.progressStatus = status;
    }

    /**
     * Skips the stage only when the stored stage lies strictly after it in enum order; an equal
     * stage runs again. For example, with a stored ordinal of 3, a stage of ordinal 2 returns at
     * once while ordinal 3 reruns. Success stores the stage with a null message, clearing any
     * earlier error. Failure stores the same stage with the exception message and rethrows, so a
     * retry repeats that stage.
     */
    protected void executeStage(DeploymentStage stage, DeploymentAction action) throws Exception {
        DeploymentStage currentState = loadStateFromDB();
        if(currentState.ordinal() > stage.ordinal()) {
            return;
        }
        updateProgress(stage.name());
        try {
            action.execute();
            updateStateInDB(stage);
        }
        catch (Exception e) {
            updateStateInDB(stage, e.getMessage());
            throw e;
        }
    }

    /**
     * The stored stage text is mapped through fromString, and the method falls back to NOT_STARTED
     * whenever that yields null.
     */
    protected DeploymentStage loadStateFromDB() {
        String stage = adapter.getDeploymentProgress();
        DeploymentStage currentStage = DeploymentStage.fromString(stage);
        return currentStage != null ? currentStage : DeploymentStage.NOT_STARTED;
    }

    // Utility methods
    protected String readPropsFromRemoteFile(GrpcChannel channel, String dirName, String fileName, String propertyKey) {
        // Returns null when the remote file could not be read or does not contain the key.
        try {
            Properties props = readPropsFromRemoteFile(channel, dirName, fileName);
            return props == null ? null : props.getProperty(propertyKey);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error reading remote props", e);
            return null;
        }
    }


    /**
     * Sets CREATEDTIME to the current time on the first mapping the collection yields for this
     * feature. With several mappings, which one changes depends on the collection's iteration
     * order. Errors are only logged.
     */
    protected void updateTrailDate(long featureId) {
        try {
            LicenseMappingManager licManager = LicenseMappingManager.getInstance();
            Collection<LicenseMapping> mlTrail = licManager.getMappingsByFeatureId(featureId);
            if (!mlTrail.isEmpty()) {
                LicenseMapping mlMapping = mlTrail.stream().findFirst().get();
                ConverterUtils.setNewValue(mlMapping, "CREATEDTIME", System.currentTimeMillis());
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to update trail date", e);
        }
    }

    /**
     * Failures are logged and leave the adapter's installed path unchanged.
     */
    protected void setInstallationPath(GrpcChannel channel, String appName) {
        try {
            String dsmlHome = getHomeDir(channel,appName);
            adapter.setInstalledPath(dsmlHome);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Failed to set ML installation path" , e);
        }
    }

    /**
     * Runs pwd inside "Apps/" + appName on the remote side and trims the output's surrounding
     * whitespace, such as a trailing newline, to get that directory's absolute path.
     */
    protected String getHomeDir(GrpcChannel channel, String appName) throws Exception {
        GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
        return executor.executeCommand(APPS_DIR + SEPARATOR + appName, List.of("pwd")).get("output").trim();
    }

    /**
     * Reads a remote file by running cat in dirName and parsing the output as properties. Any
     * exception, including one from the command or from a missing output entry, returns null.
     */
    protected Properties readPropsFromRemoteFile(GrpcChannel channel, String dirName, String fileName) {
        try {
            GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
            Map<String, String> res = executor.executeCommand(dirName, List.of("cat", fileName));
            Properties props = new Properties();
            props.load(new StringReader(res.get("output")));
            return props;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error reading remote props", e);
            return null;
        }
    }

    /**
     * Records a stage as reached with no error message.
     */
    protected void updateStateInDB(DeploymentStage stage) {
        updateStateInDB(stage, null);
    }

    /**
     * Persists the stage name and message together through the adapter. loadStateFromDB and
     * getDeploymentStatus read them back.
     */
    protected void updateStateInDB(DeploymentStage stage, String errorMessage) {
        LOGGER.log(Level.INFO, "Deployment stage updated to: {0}", stage.name());
        adapter.saveDeploymentProgress(stage.name(), errorMessage);
    }

    protected boolean validateConnection(GrpcChannel channel) {
        return !new GRPCPingAction(channel).ping();
    }

    /**
     * Builds host and port strings for the node whose ID the adapter stores. Map.of rejects null
     * values, so a null host, like a null node or any lookup failure, ends in the logged and
     * wrapped exception.
     */
    protected Map<String, String> getServiceConfig(GrpcChannel channel) throws Exception {
        Long mlNodeId = adapter.getNodeId();
        try {
            LicensedAppNode node = getNode(mlNodeId);
            return Map.of(
                HOST, node.getHost(),
                PORT, getPort(channel, node)
            );
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error fetching service configuration", e);
            throw new Exception("Error fetching service configuration", e);
        }
    }

    /**
     * Takes the port from the node's connection details. This implementation does not use the
     * channel parameter; an override can.
     */
    protected String getPort(GrpcChannel channel,LicensedAppNode node) {
        return String.valueOf(node.getNodeConnDetails().getPort());
    }

    /**
     * Polls the service with a new PingService on each attempt and waits 30 seconds after each
     * failed attempt until timeoutMillis has passed. For example, with a timeout of 60000 it pings
     * at about 0 s and 30 s, then after the second wait the loop condition fails and it returns
     * false without a third ping. A timeout of 0 gives a single ping. An interruption restores the
     * flag and returns false.
     */
    protected boolean pingService(GrpcChannel channel, long timeoutMillis) {
        Map<String, String> serviceConfig;
        try {
            serviceConfig = getServiceConfig(channel);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error fetching service configuration", e);
            return false;
        }
        long startTime = System.currentTimeMillis();
        do {
            PingService pingService = createPingService(serviceConfig.get(HOST), Integer.parseInt(serviceConfig.get(PORT)));
            if (pingService.ping()) {
                return true;
            }
            if(System.currentTimeMillis() - startTime >= timeoutMillis) {
                return false;
            }
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() - startTime < timeoutMillis);
        return false;
    }

    /**
     * createPingService is called anew on every polling attempt in pingService, and getNode
     * resolves the node ID stored by the adapter.
     */
    protected abstract PingService createPingService(String host, int port);
    protected abstract LicensedAppNode getNode(Long nodeId) throws Exception;

    public abstract boolean isEnabledForPlan(Long planId, ZDBRequest request) throws Exception;
    public abstract boolean isTrialAvailable(ZDBRequest request) throws Exception;

    public abstract int getFeatureId();


    /**
     * Returns false for an absent or non-positive stored node ID, a null node, or any exception
     * during lookup or ping. Otherwise the node's own ping decides.
     */
    protected boolean isServiceRunning() {
        Long nodeId = adapter.getNodeId();
        if (nodeId != null && nodeId > 0) {
            try {
                LicensedAppNode node = getNode(nodeId);
                if (node == null) {
                    return false;
                }
                return node.ping();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error checking service status", e);
            }
        }
        return false;
    }

    /**
     * Lets stage bodies passed to executeStage throw checked exceptions, which a Runnable cannot.
     */
    @FunctionalInterface
    protected interface DeploymentAction {
        void execute() throws Exception;
    }
}
