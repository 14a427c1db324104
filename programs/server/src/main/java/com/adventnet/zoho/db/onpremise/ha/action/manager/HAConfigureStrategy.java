/*
 * Defines the steps an HA model goes through: configuring, validating a virtual host, cleaning up
 * and reporting its type. forModel maps an HAType to a new strategy on each call and throws
 * IllegalArgumentException for any type without a case.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import com.adventnet.zoho.db.onpremise.ha.HAError;

public interface HAConfigureStrategy {
    void configure(ConfigContext ctx) throws HAError;

    void validateVirtualHost(String virtualHost, String primaryServer, String standbyServer) throws HAError;

    void cleanup(ConfigContext ctx) throws HAError;

    HAType getHAType();

    static HAConfigureStrategy forModel(final HAType model) {
        switch (model) {
            case APP_HA:
                return new AppHAConfigureStrategy();
            case DB_HA:
                return new DBHAConfigureStrategy();
            default:
                throw new IllegalArgumentException("Unknown HA type: " + model);
        }
    }
}
