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

    /** A new instance of the named class, cast to the expected type. */
    @SuppressWarnings("unchecked")
    public static <T> T typecastAndGet(String className) throws Exception {
        return (T) Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
