package com.adventnet.zoho.db.parser;

/** A formula that does not follow the grammar of formulas. */
public class ParseException extends Exception {
    public ParseException() {
    }

    public ParseException(String message) {
        super(message);
    }
}
