package com.adventnet.zoho.db.util;

public class HttpClientUtil {
    public static Boolean checkConnectivity(String name, Object obj) {
        throw new UnsupportedOperationException("HttpClientUtil.checkConnectivity not written yet");
    }
}
