package com.adventnet.zoho.db.platformai.core;

import com.adventnet.zoho.db.common.ZDBRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZAPlatformAIUtil {
    public static void updatePlatformAIUsersAndFeatures(Long id, JSONArray jSONArray, JSONArray jSONArray2, JSONObject json, ZDBRequest request) {
        throw new UnsupportedOperationException("ZAPlatformAIUtil.updatePlatformAIUsersAndFeatures not written yet");
    }
}
