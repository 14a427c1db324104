package com.adventnet.zoho.db.qa;

public class DBErrorLogger {
    public static void add(String name) {
        throw new UnsupportedOperationException("DBErrorLogger.add not written yet");
    }

    public static void startLogging() {
        throw new UnsupportedOperationException("DBErrorLogger.startLogging not written yet");
    }
}
