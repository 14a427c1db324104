// Stand-in for the maker's persistence library: a failed read or write of the database.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    private int errorCode;

    public DataAccessException() {
    }

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(Throwable cause) {
        super(cause);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataAccessException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorString() {
        return getMessage();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
