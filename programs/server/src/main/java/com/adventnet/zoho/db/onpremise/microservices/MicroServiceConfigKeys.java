package com.adventnet.zoho.db.onpremise.microservices;

/**
 * Central configuration keys for all microservice configuration values.
 * 
 * <p>This utility class generates configuration keys dynamically based on service names.
 * 
 * <p>All configuration keys follow the pattern: ms.{serviceName}.{setting}
 * This ensures consistency across all microservices and prevents configuration key conflicts.
 */
public final class MicroServiceConfigKeys {

    private MicroServiceConfigKeys() {
        // Utility class not meant to be instantiated.
    }

    /**
     * Generates the base prefix for all configuration keys of a given service.
     */
    private static String prefix(String serviceName) {
        // The name is lowercased, so "DSML" and "dsml" produce the same keys; for example,
        // prefix("DSML") gives "ms.dsml.". A null name throws NullPointerException.
        return "ms." + serviceName.toLowerCase() + ".";
    }

    // ==================== Deployment & Lifecycle State ====================

    /**
     * Current state of the service.
     */
    public static String CURRENT_STATE(String service) {
        // Example: CURRENT_STATE("CodeStudio") gives "ms.codestudio.current.state".
        return prefix(service) + "current.state";
    }

    /**
     * Current step.
     */
    public static String CURRENT_STEP(String service) {
        return prefix(service) + "current.step";
    }

    // ==================== Configuration ====================

    /**
     * Server ID of the gRPC server.
     */
    public static String GRPC_SERVER_ID(String service) {
        return prefix(service) + "grpc.server.id";
    }

    /**
     * Port of the gRPC endpoint.
     */
    public static String GRPC_PORT(String service) {
        return prefix(service) + "grpc.port";
    }

    // ==================== Download & Deployment Progress ====================

    /**
     * Download status of the service package.
     */
    public static String DOWNLOAD_STATUS(String service) {
        // The returned strings are the lookup keys themselves. The suffix here is
        // "download.completed", and changing any suffix changes which stored setting is read.
        return prefix(service) + "download.completed";
    }

    /**
     * Deployment progress step.
     */
    public static String DEPLOYMENT_STEP(String service) {
        return prefix(service) + "deployment.progress.step";
    }

    /**
     * Optional message describing deployment progress.
     */
    public static String DEPLOYMENT_MESSAGE(String service) {
        return prefix(service) + "deployment.progress.message";
    }

    // ==================== Authentication ====================

    /**
     * Authentication token of the service.
     */
    public static String SERVICE_AUTH_TOKEN(String service) {
        return prefix(service) + "auth.token";
    }

    /**
     * Node ID of the service instance.
     */
    public static String SERVICE_NODE_ID(String service) {
        return prefix(service) + "node.id";
    }

    // ==================== Paths ====================

    /**
     * Installed path of the service on the target server.
     */
    public static String INSTALLED_PATH(String service) {
        return prefix(service) + "installed.path";
    }
    

}
