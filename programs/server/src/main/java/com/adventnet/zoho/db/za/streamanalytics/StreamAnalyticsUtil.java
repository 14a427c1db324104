// Stand-in for the stream analytics engine, which this server does not have: no stream threads are started.
package com.adventnet.zoho.db.za.streamanalytics;

import java.util.logging.Logger;

public class StreamAnalyticsUtil {
    private static final Logger LOGGER = Logger.getLogger(StreamAnalyticsUtil.class.getName());

    public static void startStreamAnalyticsThreads() {
        LOGGER.info("Stream analytics is not part of this server; no stream threads started"); // No I18N
    }
}
