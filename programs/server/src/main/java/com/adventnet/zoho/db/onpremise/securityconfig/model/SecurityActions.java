package com.adventnet.zoho.db.onpremise.securityconfig.model;

public enum SecurityActions {
    DUMMY, UNLOCKUSERS, ADD, DELETE, LOGINAUDITS, GETLOCKEDUSERS, HSTS, ANTIVIRUS, SSLCONFIG,
    SECURITYALERTS,PAYLOADENCRYPTION;

    /**
     * Converts a string to a SecurityActions enum value.
     * @param action The action string to be converted.
     * @return The corresponding SecurityActions enum value.
     * @throws IllegalArgumentException if the action string is invalid.
     */
    public static SecurityActions fromString(String action) {
        try {
            return SecurityActions.valueOf(action.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid action: " + action);
        }
    }
}
