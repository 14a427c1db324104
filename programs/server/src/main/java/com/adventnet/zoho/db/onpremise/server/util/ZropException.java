package com.adventnet.zoho.db.onpremise.server.util;

/**
 * General checked exception of the on-premise server code.
 */
public class ZropException extends Exception {

    public ZropException(String message) {
        super(message);
    }

    public ZropException(String message, Throwable cause) {
        super(message, cause);
    }
}
