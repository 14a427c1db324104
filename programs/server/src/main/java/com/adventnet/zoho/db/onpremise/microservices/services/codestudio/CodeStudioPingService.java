/*
 * Checks a Code Studio service's health by sending an HTTPS GET to its /health path through
 * TargetURL. Only status 200 counts as up; any other status, or any exception, is logged at SEVERE
 * and reported as down.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio;

import com.adventnet.zoho.db.onpremise.microservices.PingService;
import com.adventnet.zoho.db.onpremise.microservices.ServiceConstants;
import com.zoho.reports.connector.TargetURL;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CodeStudioPingService implements PingService, ServiceConstants {

    private String healthCheckURL;
    private static final Logger LOGGER = Logger.getLogger(CodeStudioPingService.class.getName());

    /**
     * This no-argument constructor leaves healthCheckURL null; the public constructor is the one
     * that builds the URL.
     */
    @SuppressWarnings("unused")
    private CodeStudioPingService() {
    }

    public CodeStudioPingService(final String host, final int port) {
        this.healthCheckURL = "https://" + host + ":" + port + "/health";
    }

    @Override
    public boolean ping() {
        try {
            final TargetURL targetURL = new TargetURL(healthCheckURL, TargetURL.Method.GET);
            final int responseCode = targetURL.execute();

            if (responseCode == 200) {
                return true;
            }

            LOGGER.log(Level.SEVERE, "CodeStudio service ping failed with response code: {0}", responseCode);
            return false;

        } catch ( Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while pinging CodeStudio service: {0}", e.getMessage());
            LOGGER.log(Level.SEVERE, "Stack Trace :: ", e);
            return false;
        }
    }
}
