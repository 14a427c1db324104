// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.errorcode;

import com.zoho.onprem.fw.errorcode.ErrorCode;
import com.zoho.onprem.fw.errorcode.ErrorCodes;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum AgentErrorCodes implements ErrorCodes<Integer, String> {
    UNABLE_TO_GET_THE_REMOTE_SERVER_SYSTEM_INFO(2001, "Unable to get the remote server's system information"),
    DEPLOYMENT_GRPC_NOT_REACHABLE(2002, "The deployment service is not reachable");

    private final ErrorCode errorCode;

    AgentErrorCodes(int code, String message) {
        this.errorCode = new ErrorCode(code, message);
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
