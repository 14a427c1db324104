package com.adventnet.zoho.db.onpremise.microservices.services.autoML;

import com.adventnet.zoho.db.onpremise.microservices.PingService;
import com.adventnet.zoho.db.onpremise.microservices.ServiceConstants;
import com.zoho.reports.connector.TargetURL;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Liveness of the DSML (AutoML) service: its health API over HTTPS answers 200.
 */
public class DSMLPingService implements PingService, ServiceConstants {

    private static final Logger LOGGER = Logger.getLogger(DSMLPingService.class.getName());
    private final String healthCheckURL;

    public DSMLPingService(final String host, final int port) {
        this.healthCheckURL = "https://" + host + ":" + port + HEALTH_CHECK_API;
    }

    @Override
    public boolean ping() {
        try {
            final int responseCode = new TargetURL(healthCheckURL, TargetURL.Method.GET).execute();
            if (responseCode == 200) {
                return true;
            }
            LOGGER.log(Level.SEVERE, "DSML service ping failed with response code: {0}", responseCode);
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while pinging DSML service: {0}", e.getMessage());
            return false;
        }
    }
}
