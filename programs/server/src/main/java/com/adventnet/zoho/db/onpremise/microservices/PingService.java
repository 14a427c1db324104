package com.adventnet.zoho.db.onpremise.microservices;

/**
 * Single-method liveness contract. What counts as alive is left to each implementation.
 */
public interface PingService {

    /**
     * Checks if the service is alive.
     * Implementations should define how to determine the health status.
     * @return true if the service is alive, false otherwise
     */
    boolean ping() ;

}
