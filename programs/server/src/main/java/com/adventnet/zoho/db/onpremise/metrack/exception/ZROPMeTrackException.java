package com.adventnet.zoho.db.onpremise.metrack.exception;

/**
 * Raised when a usage-tracking record cannot be filled or sent.
 */
public class ZROPMeTrackException extends Exception {

    public ZROPMeTrackException(String message) {
        super(message);
    }

    public ZROPMeTrackException(String message, Throwable cause) {
        super(message, cause);
    }
}
