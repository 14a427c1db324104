package com.adventnet.zoho.db.util;

/** A string that equals another regardless of case (for sets of column names). */
public class IgnoreCaseString {
    private final String value;

    public IgnoreCaseString(String name) {
        this.value = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IgnoreCaseString && value.equalsIgnoreCase(((IgnoreCaseString) other).value);
    }

    @Override
    public int hashCode() {
        return value.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
