// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.errorcode;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A failure of the framework, carrying its error code; unchecked, so that any step may raise it. */
public class EFWException extends RuntimeException {

    private final ErrorCode errorCode;

    public EFWException(ErrorCodes<?, ?> errorCodes) {
        this(errorCodes.getErrorCode(), (Throwable) null);
    }

    public EFWException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public EFWException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
