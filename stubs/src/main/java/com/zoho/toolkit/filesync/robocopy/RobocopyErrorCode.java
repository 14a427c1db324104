// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync.robocopy;

import com.zoho.toolkit.filesync.internal.ErrorCode;

/** The failing exit values of robocopy (8 and above; below 8 files were copied or nothing needed copying). */
public enum RobocopyErrorCode implements ErrorCode {
    COPY_ERRORS(8, "Some files or directories could not be copied"),
    SERIOUS_ERROR(16, "Serious error: robocopy did not copy any files (invalid parameters, no access to the source or destination)"),
    UNKNOWN(-1, "Unknown error");

    private final int exitValue;
    private final String message;

    RobocopyErrorCode(int exitValue, String message) {
        this.exitValue = exitValue;
        this.message = message;
    }

    @Override
    public int getExitValue() {
        return exitValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public static RobocopyErrorCode of(int exitValue) {
        if (exitValue >= 16) {
            return SERIOUS_ERROR;
        }
        return exitValue >= 8 ? COPY_ERRORS : UNKNOWN;
    }
}
