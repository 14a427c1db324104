package com.adventnet.zoho.db.util;

public class IgnoreCaseString {
    public IgnoreCaseString(String name) {
        throw new UnsupportedOperationException("IgnoreCaseString constructor not written yet");
    }
}
