// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.grpc.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** The same packing as {@link com.zoho.onprem.fw.util.grpc.GrpcUtil}. */
public final class GrpcUtil {

    private GrpcUtil() {
    }

    public static com.google.protobuf.Any packAsAny(Object value) {
        return com.zoho.onprem.fw.util.grpc.GrpcUtil.packAsAny(value);
    }

    public static <T> T unpackAny(com.google.protobuf.Any any, Class<T> type) {
        return com.zoho.onprem.fw.util.grpc.GrpcUtil.unpackAny(any, type);
    }
}
