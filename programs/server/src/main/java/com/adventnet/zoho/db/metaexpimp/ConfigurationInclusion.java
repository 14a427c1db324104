package com.adventnet.zoho.db.metaexpimp;

import org.json.JSONObject;

/** Which configurations a workspace export carries beside the workspace itself. */
public class ConfigurationInclusion {
    public static final String USERS = "USERS"; // No I18N
    public static final String CONNECTORS = "CONNECTORS"; // No I18N

    private final JSONObject configDets;

    private ConfigurationInclusion(JSONObject configDets) {
        this.configDets = configDets;
    }

    /** The inclusions of a JSON such as {"USERS":true,"CONNECTORS":false}; a missing key is not included. */
    public static ConfigurationInclusion of(JSONObject json) {
        return new ConfigurationInclusion(json);
    }

    public boolean isIncluded(String configuration) {
        return configDets.optBoolean(configuration, false);
    }
}
