package com.adventnet.zoho.db.restapi.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the GenAI settings kept on the organization's token row (query ZAOPOpenAIToken): slot 12
 * the allowed users' ZUIDs and slot 13 the allowed roles (JSON arrays), slot 14 the enabled
 * features ({"features":{"openai":[ids],"zia":[ids]}}). Unset slots read as empty.
 */
public class ZAAIAPIUtil {
    /** The enabled feature ids by kind: {"openai":[ids],"zia":[ids]}. */
    public static JSONObject getConfiguredFeatures(Object[] tokenDetails) {
        JSONObject stored = tokenDetails[14] != null ? new JSONObject(tokenDetails[14].toString()) : new JSONObject();
        JSONObject features = stored.optJSONObject("features");
        if (features == null) {
            features = new JSONObject();
        }
        if (!features.has("openai")) {
            features.put("openai", new JSONArray());
        }
        if (!features.has("zia")) {
            features.put("zia", new JSONArray());
        }
        return features;
    }

    /** {"users":[ZUIDs],"roles":[roles]} of who may use GenAI. */
    public static JSONObject getGenAIConfiguredUsers(Object[] tokenDetails) {
        JSONObject allowed = new JSONObject();
        allowed.put("users", tokenDetails[12] != null ? new JSONArray(tokenDetails[12].toString()) : new JSONArray());
        allowed.put("roles", tokenDetails[13] != null ? new JSONArray(tokenDetails[13].toString()) : new JSONArray());
        return allowed;
    }
}
