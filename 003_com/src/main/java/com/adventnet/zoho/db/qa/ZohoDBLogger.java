package com.adventnet.zoho.db.qa;

public class ZohoDBLogger {
    public static void loadZohoDBLoggerProps() {
        throw new UnsupportedOperationException("ZohoDBLogger.loadZohoDBLoggerProps not written yet");
    }
}
