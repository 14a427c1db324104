package com.adventnet.zoho.db.onpremise.microservices;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.microservices.configRegistry.model.ServiceConfig;
import com.adventnet.zoho.db.onpremise.microservices.enums.DeploymentStage;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCChannelBuilder;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCCommandExecutor;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCPingAction;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Abstract base class for microservice utilities implementing common patterns and functionality.
 * 
 * <p>This class provides:
 * <ul>
 *   <li>Default action handling for common operations (gRPC config, gRPC ping)</li>
 *   <li>Deployment progress tracking infrastructure</li>
 *   <li>Common utility methods for service management</li>
 *   <li>Customization hooks for microservice-specific logic</li>
 * </ul>
 * 
 * <p>Concrete implementations should extend this class and register their
 * custom action handlers in {@link #registerCustomActions()}.
 * 
 * @see MicroService
 */
public abstract class AbstractMicroServiceUtil implements ServiceConstants {
    
    // Configuration and core services
    protected final ServiceConfig config;
    protected final ServiceSettingsAdapter adapter;
    /**
     * Keys are matched exactly, and case-sensitively, against the request's "action" parameter.
     * Custom actions are registered after the defaults, so a subclass that puts one of the default
     * keys replaces that default handler.
     */
    public final Map<String, Function<ZDBRequest, JSONObject>> actionHandlers = new HashMap<>();

    private static final Logger LOGGER = Logger.getLogger(AbstractMicroServiceUtil.class.getName());
    
    // Execution state
    protected volatile boolean isRunning = false;
    protected volatile boolean isOperationRunning = false;
    /**
     * Volatile so a write on one thread is seen by reads on other threads without locking. The
     * constructor overwrites this initial value with the stage name loaded from the database.
     */
    protected volatile String progressStatus = "NOT_STARTED";

    
    /**
     * Constructs a new microservice utility with the specified dependencies.
     * 
     * @param config service configuration
     * @param adapter settings management interface
     */
    protected AbstractMicroServiceUtil(ServiceConfig config, 
                                     ServiceSettingsAdapter adapter) {
        // Both fields must be assigned before the registration calls and loadStateFromDB below,
        // which reads the adapter. registerCustomActions runs inside this constructor, before the
        // subclass's own field initializers, so its handlers must not read subclass fields while
        // registering.
        this.config = config;
        this.adapter = adapter;
        
        // Register default actions
        registerDefaultActions();
        
        // Allow subclasses to register custom actions
        registerCustomActions();
        
        // Initialize progress tracker from current state
        this.progressStatus = loadStateFromDB().name();
    }
    
    /**
     * Allows subclasses to register their custom action handlers.
     * Called during construction after default actions are registered.
     */
    protected abstract void registerCustomActions();
    
    /**
     * Registers default action handlers available to all microservices.
     */
    private void registerDefaultActions() {
        // "pingGrpc" differs in case from the other two names, and lookup is case-sensitive.
        actionHandlers.put("saveGRPCConfig", this::saveGRPCConfig);
        actionHandlers.put("pingGrpc", this::pingGrpc);
        actionHandlers.put("getGRPCConfig", this::getGRPCConfig);
    }
    
    /**
     * Saves gRPC server configuration for PCAgent communication.
     * Validates connectivity before saving.
     */
    private JSONObject saveGRPCConfig(ZDBRequest request) {
        LOGGER.log(Level.INFO, "Saving gRPC config started");
        // A missing serverId defaults to -1 and a missing port to -1. If no server is found,
        // isAlive stays false and the result is failure with no errorMsg.
        Long serverID = request.getLongParam("serverId", -1L);
        int port = request.getIntParam("port", -1);

        JSONObject result = new JSONObject();
        try {
            // An AtomicBoolean is used because the lambda below cannot assign a local variable. It
            // only carries the ping result out of the lambda.
            AtomicBoolean isAlive = new AtomicBoolean(Boolean.FALSE);

            Optional<ServerEntity> serverEntity = PCServerAPI.getINSTANCE().getServerManager().get(serverID);
            serverEntity.ifPresent(entity -> {
                String host = entity.getHost();   
                isAlive.set(new GRPCPingAction(GRPCChannelBuilder.buildChannel(host, port, adapter.getServiceAuthToken())).ping());
                GRPCChannelBuilder.closeChannel(host, port, adapter.getServiceAuthToken());
            });
            // The config is saved only after a successful ping. isSaved reports the adapter's
            // result, while status reports only the ping.
            if (isAlive.get()) {
                result.put("status", "success");
                boolean isSaved = adapter.saveGrpcConfig(serverID, port);
                result.put("isSaved", isSaved);
            } else {
                result.put("status", "failure");
            }
        } catch (Exception e) {
            // Any exception from the lookup, the channel or the save becomes a failure result.
            // Nothing is rethrown to the caller.
            result.put("status", "failure");
            result.put("errorMsg", e.getMessage());
        }
        return result;
    }
    
    /**
     * Pings the gRPC service to check connectivity.
     */
    private JSONObject pingGrpc(ZDBRequest request) {
        LOGGER.log(Level.INFO, "Pinging gRPC service");
        Long serverID = request.getLongParam("serverId", -1L);
        // The port defaults to 5360 here, whereas saveGRPCConfig defaults it to -1.
        int port = request.getIntParam("port", 5360);
        JSONObject result = new JSONObject();
        
        // Get server host from serverId
        try {
            Optional<ServerEntity> serverEntity = PCServerAPI.getINSTANCE().getServerManager().get(serverID);
            serverEntity.ifPresentOrElse(entity -> {
                String host = entity.getHost();
                
                boolean isAlive = new GRPCPingAction(GRPCChannelBuilder.buildChannel(host, port, adapter.getServiceAuthToken())).ping();
                GRPCChannelBuilder.closeChannel(host, port, adapter.getServiceAuthToken());
                // "success" means the server was found and the ping ran. Whether the server
                // answered is carried in isAlive.
                result.put("status", "success");
                result.put("isAlive", isAlive);
            }, () ->{
                result.put("status", "failure");
                result.put("errorMsg", "Server with ID " + serverID + " not found");
            });
        } catch (Exception e) {
            result.put("status", "failure");
            result.put("errorMsg", e.getMessage());
        }
        return result;
    }
    
    /**
     * Retrieves the current gRPC configuration.
     */
    private JSONObject getGRPCConfig(ZDBRequest request) {
        LOGGER.log(Level.INFO, "Fetching gRPC config");
        Map<String, Object> map = adapter.getGrpcConfig();
        return new JSONObject(map);
    }
    
    /**
     * Main entry point for custom operations on the microservice.
     * 
     * <p>Routes requests to appropriate action handlers based on the
     * "action" parameter in the request.
     * 
     * @param request HTTP request containing action and parameters
     * @return operation result
     * @throws IllegalArgumentException if action is missing
     * @throws UnsupportedOperationException if no handler is registered for the action
     */
    public final JSONObject performOperations(ZDBRequest request) {
        String action = request.getParam("action");
        // A missing action and an unknown action both throw instead of returning a failure JSON.
        // Handlers, in contrast, turn their own errors into failure results.
        if (action == null || action.isBlank()) {
            throw new IllegalArgumentException("Action parameter is required");
        }
        
        Function<ZDBRequest, JSONObject> handler = actionHandlers.get(action);
        if (handler == null) {
            throw new UnsupportedOperationException("Action '" + action + "' is not supported");
        }
        
        return handler.apply(request);
    }
    
    /**
     * Updates the deployment progress status.
     * 
     * <p>This method updates the in-memory progress tracker. Subclasses should
     * call this to record progress during long-running operations.
     * 
     * @param status status describing current progress
     */
    protected void updateProgress(String status) {
        this.progressStatus = status;
    }
    
    /**
     * Template method for executing deployment stages.
     * 
     * <p>It handles:
     * <ul>
     *   <li>Checking current deployment state from database</li>
     *   <li>Skipping stages that have already been completed</li>
     *   <li>Updating the in-memory progress status</li>
     *   <li>Executing the deployment action with error handling</li>
     *   <li>Persisting the stage, with the error message on failure</li>
     * </ul>
     * 
     * @param step the deployment stage to execute
     * @param action the action to execute for this stage
     * @throws Exception if the deployment action fails
     */
    protected void executeStage(DeploymentStage step, DeploymentAction action) throws Exception {
        DeploymentStage currentStage = loadStateFromDB();
        // Only a strictly earlier stage is skipped. On success the step just finished is stored,
        // not the next one, so the stored stage itself runs again. For example, with stored
        // ordinal 3, step 2 is skipped and step 3 re-runs. Actions must therefore tolerate being
        // repeated.
        if (currentStage.ordinal() > step.ordinal()) {
            return;  // Skip already completed stages
        }
        // Progress is set before the action runs, so status reads show the step that is in flight.
        updateProgress(step.name());
        try {
            action.execute();
            updateStateInDB(step);
        } catch (Exception e) {
            // On failure the same step is stored together with the message and the exception is
            // rethrown. A later run then resumes at this step.
            updateStateInDB(step, e.getMessage());
            throw e;
        }
    }
    
    /**
     * Loads the current deployment stage from persistent storage.
     * 
     * <p>This method retrieves the last used deployment stage from the database
     * to support deployment resumption. If no stage is found, defaults to
     * NOT_STARTED.
     * 
     * @return the current deployment stage, or NOT_STARTED if not found
     */
    protected DeploymentStage loadStateFromDB() {
        String dbStage = adapter.getDeploymentProgress();
        DeploymentStage stage = DeploymentStage.fromString(dbStage);
        // Both a null from the adapter (nothing persisted) and a null from fromString fall back to
        // NOT_STARTED.
        return stage != null ? stage : DeploymentStage.NOT_STARTED;
    }

    /**
     * Reads a property value from a remote properties file via gRPC.
     * 
     * <p>Convenience method combining file reading and property extraction
     * for remote configuration files.
     * 
     * @param grpcChannel gRPC channel to the remote server
     * @param dir directory containing the properties file
     * @param file properties file name
     * @param key property key to retrieve
     * @return property value, or null if not found or on error
     */
    protected String readPropsFromRemoteFile(GrpcChannel grpcChannel, String dir, String file, String key) {
        try {
            Properties props = readPropsFromRemoteFile(grpcChannel, dir, file);
            // The result is null for a read error, a missing file or a missing key alike, so
            // callers cannot tell these cases apart.
            return props == null ? null : props.getProperty(key);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error reading remote props", ex);
            return null;
        }
    }
    
    /**
     * Functional interface for deployment actions.
     * 
     * <p>Represents a deployment operation that can be executed during installation.
     */
    @FunctionalInterface
    protected interface DeploymentAction {
        void execute() throws Exception;
    }

    /**
     * Reads and parses a remote properties file via gRPC.
     * 
     * @param grpcChannel gRPC channel to the remote server
     * @param dir directory containing the properties file
     * @param file properties file name
     * @return parsed Properties object, or null on error
     */
    protected Properties readPropsFromRemoteFile(GrpcChannel grpcChannel,String dir, String file) {
        try {   
            GRPCCommandExecutor grpcCommandExecutor = new GRPCCommandExecutor(grpcChannel);
            // Runs "cat" on the file with dir as the working directory on the remote side. The
            // "output" entry is then parsed as properties text.
            Map<String, String> res = grpcCommandExecutor.executeCommand(dir, List.of("cat", file));
            Properties props = new Properties();
            // A result without an "output" entry makes StringReader throw, and the catch below
            // turns that into null.
            props.load(new StringReader(res.get("output")));
            return props;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error reading remote props", e);
        }
        return null;
    }

    /**
     * Updates the current deployment stage in persistent storage without error message.
     * 
     * <p>This is a convenience method that calls {@link #updateStateInDB(DeploymentStage, String)}.
     * 
     * @param stage the new deployment stage to persist
     * @see #updateStateInDB(DeploymentStage, String)
     */
    protected void updateStateInDB(DeploymentStage stage) {
        // A null message records the stage as finished without error.
        updateStateInDB(stage, null);
    }
    
    /**
     * Updates the current deployment stage and optional error message in persistent storage.
     * 
     * <p>This method is called after each deployment stage to persist the progress,
     * so that completed stages can be skipped when deployment is resumed.
     * 
     * <p>The method will:
     * <ul>
     *   <li>Log the stage update</li>
     *   <li>Save the deployment stage name and the error message (null when there is no error)</li>
     * </ul>
     * 
     * @param stage the new deployment stage to persist
     * @param errorMessage optional error message to be stored, or null
     */
    protected void updateStateInDB(DeploymentStage stage, String errorMessage) {
        LOGGER.log(Level.INFO, "Deployment stage updated to: {0}", stage.name());
        adapter.saveDeploymentProgress(stage.name(), errorMessage); 
    }
    
    /**
     * Pings the target server over the given channel.
     * 
     * @param grpcChannel gRPC channel to validate
     * @return true if the ping fails, false if it succeeds
     */
    protected boolean validateConnection(GrpcChannel grpcChannel) {
        GRPCPingAction pingAction = new GRPCPingAction(grpcChannel);
        // Negated, so a true result means the server did not answer.
        return !pingAction.ping();
    }
}
