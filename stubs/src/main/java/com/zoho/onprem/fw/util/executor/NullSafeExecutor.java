// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.util.executor;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Small helpers that act only on non-null values. */
public final class NullSafeExecutor {

    private NullSafeExecutor() {
    }

    public static <T> T orElseGet(T value, Supplier<T> other) {
        return value != null ? value : other.get();
    }

    public static <T> T getOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static <T> void acceptIfPresent(T value, Consumer<T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    public static <T> void acceptIfPresentSafely(T value, ThrowableConsumer<T> consumer) {
        if (value != null) {
            CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) () -> consumer.accept(value));
        }
    }

    public static void executeIfNotPresent(Object value, Runnable runnable) {
        if (value == null) {
            runnable.run();
        }
    }

    public static <T, R> Optional<R> tryGet(T value, Function<T, R> getter) {
        return value == null ? Optional.empty() : Optional.ofNullable(getter.apply(value));
    }

    /** The getter's result for a non-null value; empty when the value is null, the result is null or the getter fails. */
    public static <T, R> Optional<R> tryGetSafely(T value, com.zoho.onprem.fw.functions.ThrowableFunction<T, R> getter) {
        try {
            return value == null ? Optional.empty() : Optional.ofNullable(getter.apply(value));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
