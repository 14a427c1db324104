package com.adventnet.zoho.db.za.streamanalytics;

public class StreamAnalyticsUtil {
    public static void startStreamAnalyticsThreads() {
        throw new UnsupportedOperationException("StreamAnalyticsUtil.startStreamAnalyticsThreads not written yet");
    }
}
