package com.adventnet.zoho.db.restapi.util;

import org.json.JSONObject;

public class ZAAIAPIUtil {
    public static JSONObject getConfiguredFeatures(Object[] objectArr) {
        throw new UnsupportedOperationException("ZAAIAPIUtil.getConfiguredFeatures not written yet");
    }

    public static JSONObject getGenAIConfiguredUsers(Object[] objectArr) {
        throw new UnsupportedOperationException("ZAAIAPIUtil.getGenAIConfiguredUsers not written yet");
    }
}
