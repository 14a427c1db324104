package com.adventnet.zoho.db.onpremise.microservices;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.io.File;

import org.json.JSONObject;

/**
 * Core interface defining the lifecycle operations for microservice management.
 * 
 * <p>This interface provides a standardized contract for microservice implementations,
 * covering the lifecycle from installation to runtime management.
 * All microservices (DSML, CodeStudio, etc.) implement this interface to ensure
 * consistent operational behavior and enable uniform management through the API.
 */
public interface MicroService {

    /**
     * Called from the POST /{app}/presetup endpoint. The returned JSON is sent as the response
     * body unchanged.
     */
    JSONObject preSetup(ZDBRequest request);
    /**
     * Installs the microservice on the target infrastructure.
     * 
     * @param request HTTP request containing installation parameters
     */
    JSONObject installService(ZDBRequest request);
    
    /**
     * Starts the microservice and makes it available for use.
     * 
     * @param request HTTP request containing start parameters
     */
    JSONObject startService(ZDBRequest request);
    
    /**
     * Stops the microservice.
     * 
     * @param request HTTP request containing stop parameters
     */
    JSONObject stopService(ZDBRequest request);
    
    /**
     * Provides the gRPC agent file for installation on agent infrastructure.
     */
    File getGrpcAgentFile();

    /**
     * Authentication token of the microservice.
     */
    String getServiceAuthToken() throws Exception;
    
    /**
     * Upgrades the microservice to a new version.
     * 
     * @param request HTTP request containing upgrade parameters
     */
    JSONObject upgrade(ZDBRequest request);

    /**
     * Retrieves the current status of the microservice.
     * 
     * @param request HTTP request containing status query parameters
     */
    JSONObject getStatus(ZDBRequest request);

    /**
     * Performs custom operations and maintenance tasks on the microservice.
     * 
     * @param request HTTP request containing operation parameters
     */
    JSONObject performOperations(ZDBRequest request);

    /**
     * Returns the per-service settings store. In the factory, each service is built with a
     * ServiceSettings created for its own name.
     */
    ServiceSettingsAdapter getAdapter();
    
}
