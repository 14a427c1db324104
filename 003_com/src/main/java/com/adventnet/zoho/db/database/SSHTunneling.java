package com.adventnet.zoho.db.database;

public class SSHTunneling {
    public void disconnect() {
        throw new UnsupportedOperationException("SSHTunneling.disconnect not written yet");
    }

    public static SSHTunneling getLocalSSHTunnel(String name, int num) {
        throw new UnsupportedOperationException("SSHTunneling.getLocalSSHTunnel not written yet");
    }

    public void stopLocalServer() {
        throw new UnsupportedOperationException("SSHTunneling.stopLocalServer not written yet");
    }

    public int tunnelL() {
        throw new UnsupportedOperationException("SSHTunneling.tunnelL not written yet");
    }

    public static boolean useLocalSSHTunnel() {
        throw new UnsupportedOperationException("SSHTunneling.useLocalSSHTunnel not written yet");
    }
}
