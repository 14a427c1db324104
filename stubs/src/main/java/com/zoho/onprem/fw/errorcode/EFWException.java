// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.errorcode;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A failure of the framework, carrying its error code. */
public class EFWException extends Exception {

    private final ErrorCode errorCode;

    public EFWException(ErrorCodes<?, ?> errorCodes) {
        this(errorCodes.getErrorCode(), null);
    }

    public EFWException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
