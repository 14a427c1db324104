package com.adventnet.zoho.db.onpremise.microservices;

import java.util.Map;

/**
 * Adapter interface for microservice-specific settings.
 * 
 * <p>This interface provides a unified way to manage microservice configurations
 * across different services (DSML, CodeStudio, etc.). Each microservice implementation
 * can use this interface to store and retrieve its specific configuration data.
 */
public interface ServiceSettingsAdapter {

    /**
     * Retrieves the current state of the service.
     * 
     * @return current state string
     */
    String getCurrentState();
    
    /**
     * Retrieves the current operational step that is running.
     * 
     * @return current step string
     */
    String getCurrentStep();
    
    /**   
     * Updates both current step and state.
     * 
     * @param state the new state value
     * @param step the new step value
     * @return true if update was successful, false otherwise
     */
    boolean updateStepAndState(String state, String step);
    
    /**
     * Updates the current state in the database.
     * 
     * @param state the new state to be updated
     * @return true if update was successful, false otherwise
     */
    
    boolean updateState(String state);
    
    /**
     * Updates the current step in the database.
     * 
     * @param step the new step to be updated
     * @return true if update was successful, false otherwise
     */
    boolean updateStep(String step);
    
    /**
     * Saves or updates gRPC server configuration: target server and port.
     * 
     * @param serverId server id of the target server
     * @param portNo port number for the gRPC service
     * @return true if update was successful, false otherwise
     */
	boolean saveGrpcConfig(Long serverId, int portNo);

    /**
     * Sets the download status of the service package.
     * 
     * @param downloadStatus true if download completed successfully, false otherwise
     */
    void setDownloadAsCompleted(boolean downloadStatus);

	/**
	 * Reads the flag stored by setDownloadAsCompleted, whether the last value passed was true or
	 * false.
	 */
	boolean getDownloadStatus();

    /**
     * Retrieves the gRPC configuration as a map.
     * 
     * @return map containing gRPC configuration keys and values
     */
    Map<String, Object> getGrpcConfig();
    
    
    /**
     * Saves the current deployment progress.
     *
     * <p>This method is called after each deployment stage.
     * </p>
     *
     * @param stage  the name of the deployment stage
     * @param errorMessage an optional error message if the stage failed, or {@code null} if successful
     * @return {@code true} if the operation was successful, {@code false} otherwise
     */
    boolean saveDeploymentProgress(String stage, String errorMessage);


    /**
     * Retrieves current deployment stage.
     *
     * <p>If no data is persisted yet, this method should return {@code null}.</p>
     *
     * @return the current stage of deployment, or {@code null} if none is available.
     */
    String getDeploymentProgress();

    /**
     * Retrieves the deployment message.
     *
     * <p>If no data is persisted yet, this method should return {@code null}.</p>
     *
     * @return the current message of deployment, or {@code null} if none is available.
     */
    String getDeploymentMessage();

    /**
     * Retrieves the authentication token used by the microservice.
     *
     * @return the current service authentication token, or {@code null} if not set
     */
    String getServiceAuthToken();

    /**
    * Sets the authentication token used by the microservice.
    *
    * @param token the service authentication token to be saved
    * @return {@code true} if the operation was successful, {@code false} otherwise
    */
    boolean setServiceAuthToken(String token);
    
    /**
    * Stores or updates the node ID associated with the microservice agent.
    *
    * @param nodeId the node ID to be saved
    * @return {@code true} if the operation was successful, {@code false} otherwise
    */
    boolean saveNodeId(String nodeId);

    /**
    * Retrieves the node ID currently stored in the service settings.
    *
    * @return the stored node ID, or {@code null} if not set
    */
    Long getNodeId();

    /**
     * Updates or inserts the installation path for the service.
     *
     * @param path absolute installed path
     * @return true if updated successfully, false otherwise
     */
    boolean setInstalledPath(String path);

    /**
     * Retrieves the absolute installation path for the service.
     *
     * @return Installed path or null if not configured
     */
    String getInstalledPath();
}
