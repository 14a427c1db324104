package com.adventnet.zoho.db.qa;

public class DBLogger {
    public DBLogger(String name, String name1, String name2) {
        throw new UnsupportedOperationException("DBLogger constructor not written yet");
    }

    public void add(String name) {
        throw new UnsupportedOperationException("DBLogger.add not written yet");
    }

    public void startLogging() {
        throw new UnsupportedOperationException("DBLogger.startLogging not written yet");
    }
}
