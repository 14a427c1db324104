// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.task.monitor;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum ActiveStatus {
    ACTIVE(1), INACTIVE(0);

    private final int statusCode;

    ActiveStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public static ActiveStatus fromStatusCode(Integer code) {
        return code != null && code == 1 ? ACTIVE : INACTIVE;
    }
}
