// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.redis.errorcode;

import com.zoho.onprem.fw.errorcode.ErrorCode;
import com.zoho.onprem.fw.errorcode.ErrorCodes;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum RedisErrorCodes implements ErrorCodes<Integer, String> {
    REDIS_PASSWORD_AUTHENTICATION_FAILED(3001, "Redis password authentication failed"),
    PASSWORD_AUTHENTICATION_FAILED(3002, "Password authentication failed"),
    DEFAULT_NODE_DELETION_FAILED(3003, "The default node cannot be deleted"),
    DEFAULT_NODE_DELETION_FAILED_AS_SECONDARY_NODES_CONFIGURED(3004, "The default node cannot be deleted while other nodes are configured");

    private final ErrorCode errorCode;

    RedisErrorCodes(int code, String message) {
        this.errorCode = new ErrorCode(code, message);
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
