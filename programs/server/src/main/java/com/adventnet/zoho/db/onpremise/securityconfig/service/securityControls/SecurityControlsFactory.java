/*
 * Maps each supported security-control action to one handler instance built when the class loads;
 * getSecConfigHandler parses the given name into a SecurityActions value and returns the handler
 * registered for it, so every caller shares the same instance for a given action.
 */
package com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls;

import com.adventnet.zoho.db.onpremise.securityconfig.model.SecurityActions;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls.AntivirusHandler;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls.HSTSHandler;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls.SSLConfigHandler;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls.SecurityAdvHandler;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls.ZAOPPayloadEncryption;

import java.util.HashMap;
import java.util.Map;

public class SecurityControlsFactory {

    /**
     * Filled once in the static block with five entries and not changed anywhere in this class.
     */
    private static final Map<SecurityActions, SecurityControls> CONFIG_MAP = new HashMap<>();

    static {
        CONFIG_MAP.put(SecurityActions.ANTIVIRUS, new AntivirusHandler());
        CONFIG_MAP.put(SecurityActions.HSTS, new HSTSHandler());
        CONFIG_MAP.put(SecurityActions.SSLCONFIG, new SSLConfigHandler());
        CONFIG_MAP.put(SecurityActions.SECURITYALERTS, new SecurityAdvHandler());
        CONFIG_MAP.put(SecurityActions.PAYLOADENCRYPTION, new ZAOPPayloadEncryption());
    }

    public static SecurityControls getSecConfigHandler(String configName) {
        SecurityActions securityActions = SecurityActions.fromString(configName);
        // The lookup runs before the null check; HashMap accepts a null key, so it cannot throw
        // here and simply yields null.
        SecurityControls securityControls = CONFIG_MAP.getOrDefault(securityActions, null);
        // An unknown name that parses to null is rejected; a parsed action with no entry in the
        // map returns null to the caller.
        if (securityActions == null) {
            throw new IllegalArgumentException("Invalid Policy type " + configName);
        }
        return securityControls;
    }
}
