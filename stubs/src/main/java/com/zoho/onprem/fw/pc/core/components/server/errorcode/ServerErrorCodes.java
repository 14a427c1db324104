// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.server.errorcode;

import com.zoho.onprem.fw.errorcode.ErrorCode;
import com.zoho.onprem.fw.errorcode.ErrorCodes;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum ServerErrorCodes implements ErrorCodes<Integer, String> {
    SERVER_UNABLE_TO_REACH(4001, "Unable to reach the server"),
    SERVER_ALREADY_CONFIGURED(4002, "The server is already configured"),
    SERVER_NAME_ALREADY_EXISTS(4003, "A server with this name already exists"),
    SERVER_DELETION_FAILED_SINCE_CONFIGURED_WITH_NODES(4004, "The server has nodes configured"),
    SERVER_CANT_DELETE_DEFAULT_SERVER(4005, "The default server cannot be deleted");

    private final ErrorCode errorCode;

    ServerErrorCodes(int code, String message) {
        this.errorCode = new ErrorCode(code, message);
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
