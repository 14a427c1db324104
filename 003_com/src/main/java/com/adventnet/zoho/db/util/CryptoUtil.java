package com.adventnet.zoho.db.util;

public class CryptoUtil {
    public static String decrypt(String name) {
        throw new UnsupportedOperationException("CryptoUtil.decrypt not written yet");
    }

    public static Object encrypt(String name) {
        throw new UnsupportedOperationException("CryptoUtil.encrypt not written yet");
    }
}
