// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.task.monitor;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum NodeStatus {
    ACTIVE(1), IN_GRACE_PERIOD(2), MARKED_AS_DELETED(3), DELETED(4);

    private final int statusCode;

    NodeStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public static NodeStatus fromStatusCode(Integer code) {
        for (NodeStatus s : values()) {
            if (code != null && s.statusCode == code) {
                return s;
            }
        }
        return ACTIVE;
    }
}
