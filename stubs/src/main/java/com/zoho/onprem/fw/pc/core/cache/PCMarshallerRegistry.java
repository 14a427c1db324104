// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.cache;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** The classes whose cached values are to be stored encrypted. */
public final class PCMarshallerRegistry {

    private static final Set<Class<?>> ENCRYPTED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private PCMarshallerRegistry() {
    }

    public static void registerEncryptedMarshaller(Class<?> type) {
        ENCRYPTED.add(type);
    }

    public static boolean isEncrypted(Class<?> type) {
        return ENCRYPTED.contains(type);
    }
}
