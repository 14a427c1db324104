package com.adventnet.zoho.db.parser;

public class SwisSQLAPIUtil {
    public static Object[] getParsedQueryDets(String name) {
        throw new UnsupportedOperationException("SwisSQLAPIUtil.getParsedQueryDets not written yet");
    }
}
