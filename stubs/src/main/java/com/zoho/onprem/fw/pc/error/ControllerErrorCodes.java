// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.error;

import com.zoho.onprem.fw.errorcode.ErrorCode;
import com.zoho.onprem.fw.errorcode.ErrorCodes;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum ControllerErrorCodes implements ErrorCodes<Integer, String> {
    REMOTE_CONTROLLER_ALREADY_DEPLOYED(5001, "The remote controller is already deployed"),
    DEPLOYMENT_FAILED_AS_BUILD_VERSION_MISMATCH(5002, "The build versions do not match"),
    CONTROLLER_DELETION_FAILED_AS_WORKSPACES_ASSOCIATED(5003, "Workspaces are associated with the controller"),
    DEPLOYMENT_FAILED_AS_CONTROLLER_ALREADY_DELETED(5004, "The controller was deleted"),
    DEPLOYMENT_FAILED_AS_CONTROLLER_ALREADY_DEPLOYED(5005, "The controller is already deployed"),
    UNABLE_TO_REACH_GRPC_DEPLOYMENT_SERVER(5006, "The deployment service is not reachable"),
    UNSUPPORTED_OS_TYPE_FOR_CONTROLLER_DEPLOYMENT(5007, "The operating system is not supported for a controller");

    private final ErrorCode errorCode;

    ControllerErrorCodes(int code, String message) {
        this.errorCode = new ErrorCode(code, message);
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
