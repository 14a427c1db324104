package com.adventnet.zoho.db.util;

public class ZRSimpleException extends Exception {
    public ZRSimpleException(String name) {
        throw new UnsupportedOperationException("ZRSimpleException constructor not written yet");
    }
}
