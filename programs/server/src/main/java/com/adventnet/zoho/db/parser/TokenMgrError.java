package com.adventnet.zoho.db.parser;

/** A character of a formula that starts no token. */
public class TokenMgrError extends Error {
    public TokenMgrError(String message) {
        super(message);
    }
}
