package com.adventnet.zoho.db.metadata.unuseditems;

public class UnusedViewManager {
    public static Object convertToMilliseconds(String name, long id) {
        throw new UnsupportedOperationException("UnusedViewManager.convertToMilliseconds not written yet");
    }
}
