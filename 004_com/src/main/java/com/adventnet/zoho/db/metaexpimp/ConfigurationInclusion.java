package com.adventnet.zoho.db.metaexpimp;

import org.json.JSONObject;

public class ConfigurationInclusion {
    public static Object of(JSONObject json) {
        throw new UnsupportedOperationException("ConfigurationInclusion.of not written yet");
    }
}
