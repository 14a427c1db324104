// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.node.config;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum ControllerType {
    BUNDLED(1), PRIMARY_NODE(2), SECONDARY_NODE(3), REMOTE(4);

    private final int type;

    ControllerType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The type with the given number, or null for none. */
    public static ControllerType fromType(Integer type) {
        for (ControllerType t : values()) {
            if (type != null && t.type == type) {
                return t;
            }
        }
        return null;
    }
}
