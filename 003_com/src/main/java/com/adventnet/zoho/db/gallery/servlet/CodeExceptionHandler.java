package com.adventnet.zoho.db.gallery.servlet;

public class CodeExceptionHandler {
    public static void tryCode(Object obj) {
        throw new UnsupportedOperationException("CodeExceptionHandler.tryCode not written yet");
    }
}
