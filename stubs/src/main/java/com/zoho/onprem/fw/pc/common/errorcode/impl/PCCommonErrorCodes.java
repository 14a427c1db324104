// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.errorcode.impl;

import com.zoho.onprem.fw.errorcode.ErrorCode;
import com.zoho.onprem.fw.errorcode.ErrorCodes;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum PCCommonErrorCodes implements ErrorCodes<Integer, String> {
    NODE_UNABLE_TO_CONNECT(1001, "Unable to connect to the node"),
    NODE_UNABLE_TO_REACH_HOST(1002, "Unable to reach the host"),
    NODE_ALREADY_EXISTS_WITH_THE_GIVEN_NAME(1003, "A node with the given name already exists"),
    NODE_IS_ALREADY_CONFIGURED_WTH_THE_GIVEN_HOST_AND_PORT(1004, "A node is already configured with the given host and port"),
    DEPLOYMENT_FAILED_AS_REMOTE_SERVER_PORT_DOES_NOT_MATCH_WITH_INSTALLED_PORT(1005, "The remote server port does not match the installed port"),
    LICENSE_VIOLATED(1006, "The licence does not allow this"),
    UNABLE_TO_DEPLOY(1007, "Unable to deploy"),
    SYSTEM_MACHINE_TIME_DOES_NOT_MATCH_WITH_DB_TIME(1008, "The machine time does not match the database time"),
    UNABLE_TO_DEPLOY_A_DELETED_NODE(1009, "A deleted node cannot be deployed"),
    UNKNOWN_OS_TYPE_ERROR(1010, "Unknown operating system");

    private final ErrorCode errorCode;

    PCCommonErrorCodes(int code, String message) {
        this.errorCode = new ErrorCode(code, message);
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
