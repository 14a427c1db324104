package com.adventnet.zoho.db.util;

public class EARUtil {
    public static final String REFRESH_TOKEN = "REFRESH_TOKEN";

    public static String decrypt(Object obj) {
        throw new UnsupportedOperationException("EARUtil.decrypt not written yet");
    }

    public static String encrypt(Object obj) {
        throw new UnsupportedOperationException("EARUtil.encrypt not written yet");
    }

    public static String encrypt(String name, boolean flag) {
        throw new UnsupportedOperationException("EARUtil.encrypt not written yet");
    }

    public static void encryptWithCommonKeyForCrossService(String name, String name1, String name2, boolean flag, boolean flag4) {
        throw new UnsupportedOperationException("EARUtil.encryptWithCommonKeyForCrossService not written yet");
    }
}
