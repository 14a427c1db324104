/*
 * Defines the contract for managing HA on this server, from configuring and removing the standby
 * to reporting status. getInstance returns a new HAManagerImpl on every call, and defaultShareName
 * picks one of two share names from the product recorded in the build info.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import com.adventnet.zoho.db.onpremise.ha.HAError;
import com.adventnet.zoho.db.onpremise.ha.action.HAConfigParams;
import com.adventnet.zoho.db.onpremise.server.util.BuildInfo;

import lombok.Getter;

import org.json.JSONObject;

public interface HAManager {
    static HAManager getInstance() {
        return new HAManagerImpl();
    }

    static String defaultShareName() {
        return BuildInfo.getInstance().getProductName().equals(BuildInfo.Product.ME_ANALYTICS_PLUS) ? "AnalyticsPlus" : "Analytics";
    }

    HAType getHAType();
    void configureStandby(final HAConfigParams configParams) throws HAError;
    boolean isHAEnabled();
    void deleteHAStandby() throws HAError;
    boolean updateHADetails(final JSONObject haDetails) throws HAError;
    HAConfigurationStatus getHAConfigStatus();

    @Getter
    enum HAConfigurationStatus {
        NOT_CONFIGURED(0),
        PRIMARY_RESTART_PENDING(1),
        STANDBY_STARTUP_PENDING(2),
        CONFIGURED(3),
        ;

        /**
         * Numeric code exposed through the generated getter, rising from 0 for NOT_CONFIGURED to 3
         * for CONFIGURED in declaration order.
         */
        private final int statusCode;

        HAConfigurationStatus(int statusCode) {
            this.statusCode = statusCode;
        }
    }
}
