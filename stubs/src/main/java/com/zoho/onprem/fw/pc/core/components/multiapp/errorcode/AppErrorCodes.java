// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.errorcode;

import com.zoho.onprem.fw.errorcode.ErrorCode;
import com.zoho.onprem.fw.errorcode.ErrorCodes;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum AppErrorCodes implements ErrorCodes<Integer, String> {
    DEPLOYMENT_FAILED_AS_BUILD_VERSION_MISMATCH(6001, "The build versions do not match"),
    PRIMARY_APP_CANT_BE_DELETED(6002, "The primary application server cannot be deleted"),
    PRIMARY_APP_ALREADY_EXIST(6003, "A primary application server already exists"),
    DEFAULT_APP_SERVER_ALREADY_EXIST(6004, "The default application server already exists"),
    DEFAULT_APP_SERVER_CANT_BE_DELETED(6005, "The default application server cannot be deleted"),
    GRPC_SERVER_NOT_REACHABLE(6006, "The deployment service is not reachable"),
    UNABLE_TO_DEPLOY_A_DELETED_APP_SERVER_NODE(6007, "A deleted application server cannot be deployed"),
    UNABLE_TO_DEPLOY_BUILD_VERSION_MISMATCH(6008, "The build versions do not match");

    private final ErrorCode errorCode;

    AppErrorCodes(int code, String message) {
        this.errorCode = new ErrorCode(code, message);
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
