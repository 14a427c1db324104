// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.errorcode;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A table of error codes; each constant knows its {@link ErrorCode}. */
public interface ErrorCodes<C, M> {
    ErrorCode getErrorCode();

    /** The failure of this code, with the given message. */
    default EFWException getRuntimeError(String message) {
        return new EFWException(getErrorCode(), message);
    }
}
