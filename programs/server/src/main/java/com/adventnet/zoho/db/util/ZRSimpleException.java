package com.adventnet.zoho.db.util;

/** A failure told by a message (or an i18n key) alone. */
public class ZRSimpleException extends Exception {
    public ZRSimpleException(String name) {
        super(name);
    }
}
