// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum ReplStatus {
    UNKNOWN(0), SUCCESS(1), FAILED(2);

    private final int status;

    ReplStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
