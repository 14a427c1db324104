package com.adventnet.zoho.db.util;

import org.json.JSONArray;

public class ZDBEventNotificationUtil {
    public static JSONArray eventOverall() {
        throw new UnsupportedOperationException("ZDBEventNotificationUtil.eventOverall not written yet");
    }

    public static void markReadStatus(String name) {
        throw new UnsupportedOperationException("ZDBEventNotificationUtil.markReadStatus not written yet");
    }

    public static void setClearedStatus(String name) {
        throw new UnsupportedOperationException("ZDBEventNotificationUtil.setClearedStatus not written yet");
    }
}
