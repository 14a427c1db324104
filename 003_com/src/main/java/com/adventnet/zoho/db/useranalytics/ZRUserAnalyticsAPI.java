package com.adventnet.zoho.db.useranalytics;

public class ZRUserAnalyticsAPI {
    public static void updateSysProp(String name, String name1) {
        throw new UnsupportedOperationException("ZRUserAnalyticsAPI.updateSysProp not written yet");
    }
}
