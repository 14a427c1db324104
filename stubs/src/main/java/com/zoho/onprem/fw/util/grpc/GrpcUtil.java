// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.util.grpc;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/**
 * Packs values into protobuf Any messages and unpacks them: strings and numbers as string values,
 * other objects in Java serialized form.
 */
public final class GrpcUtil {

    private GrpcUtil() {
    }

    public static com.google.protobuf.Any packAsAny(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return com.google.protobuf.Any.pack(com.google.protobuf.StringValue.of(String.valueOf(value)));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to pack " + value, e);
        }
        return com.google.protobuf.Any.pack(com.google.protobuf.BytesValue.of(com.google.protobuf.ByteString.copyFrom(bytes.toByteArray())));
    }

    @SuppressWarnings("unchecked")
    public static <T> T unpackAny(com.google.protobuf.Any any, Class<T> type) {
        String text;
        try {
            if (any.is(com.google.protobuf.BytesValue.class)) {
                byte[] bytes = any.unpack(com.google.protobuf.BytesValue.class).getValue().toByteArray();
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                    return type.cast(in.readObject());
                }
            }
            text = any.unpack(com.google.protobuf.StringValue.class).getValue();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Unable to unpack a " + type.getSimpleName(), e);
        }
        if (type == Integer.class) {
            return (T) Integer.valueOf(text);
        }
        if (type == Long.class) {
            return (T) Long.valueOf(text);
        }
        if (type == Boolean.class) {
            return (T) Boolean.valueOf(text);
        }
        return type.cast(text);
    }
}
