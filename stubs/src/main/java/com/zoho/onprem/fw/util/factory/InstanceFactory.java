// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.util.factory;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public final class InstanceFactory {

    private InstanceFactory() {
    }

    /** The value cast to the given type; a ClassCastException when it is not one. */
    public static <T> T typecastAndGet(Class<T> type, Object value) {
        return type.cast(value);
    }
}
