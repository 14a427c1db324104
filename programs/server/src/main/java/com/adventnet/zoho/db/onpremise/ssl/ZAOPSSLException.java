package com.adventnet.zoho.db.onpremise.ssl;

/**
 * Raised when an SSL certificate cannot be read, verified or imported; carries a numeric error code
 * and, where known, the file being processed.
 */
public class ZAOPSSLException extends Exception {

    final int errorCode;
    private final String fileName;

    public ZAOPSSLException(int errorCode, Throwable cause) {
        this(errorCode, cause == null ? null : cause.getMessage(), null, cause);
    }

    public ZAOPSSLException(int errorCode, String message, Throwable cause) {
        this(errorCode, message, null, cause);
    }

    public ZAOPSSLException(int errorCode, String message, String fileName, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.fileName = fileName;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getFileName() {
        return fileName;
    }

    /** The input the failure concerns (a file name, "keystorepassword", a link), or null. */
    public String getErrorKey() {
        return fileName;
    }
}
