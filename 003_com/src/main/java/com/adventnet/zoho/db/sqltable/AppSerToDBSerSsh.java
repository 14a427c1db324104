package com.adventnet.zoho.db.sqltable;

public class AppSerToDBSerSsh {
    public static boolean compareFiles(String name, String name1, String name2, long id, int num) {
        throw new UnsupportedOperationException("AppSerToDBSerSsh.compareFiles not written yet");
    }

    public static void deleteFile(String name, String name1, Long id) {
        throw new UnsupportedOperationException("AppSerToDBSerSsh.deleteFile not written yet");
    }

    public static String executeCommand(String name, String name1, String name2, String name3, long id) {
        throw new UnsupportedOperationException("AppSerToDBSerSsh.executeCommand not written yet");
    }

    public static String getPassword() {
        throw new UnsupportedOperationException("AppSerToDBSerSsh.getPassword not written yet");
    }

    public static String getUsername() {
        throw new UnsupportedOperationException("AppSerToDBSerSsh.getUsername not written yet");
    }

    public static void init() {
        throw new UnsupportedOperationException("AppSerToDBSerSsh.init not written yet");
    }
}
