package com.adventnet.zoho.db.util;

public class LoopbackAddedIPUtil {
    public static boolean isPrivateIP(String name) {
        throw new UnsupportedOperationException("LoopbackAddedIPUtil.isPrivateIP not written yet");
    }
}
