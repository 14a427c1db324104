// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.util.executor;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Runs blocks that may throw: silently (failures logged), or with checked failures made unchecked. */
public final class CodeBlockExecutor {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(CodeBlockExecutor.class.getName());

    private CodeBlockExecutor() {
    }

    public static void executeSilently(ThrowableBlockExecutor block) {
        try {
            block.execute();
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.WARNING, "Ignored failure", e);
        }
    }

    /** The block's value, or null when it fails. */
    public static <T> T executeSilently(ThrowableSupplier<T> block) {
        try {
            return block.get();
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.WARNING, "Ignored failure", e);
            return null;
        }
    }

    public static <T> T getWithUncheckedException(ThrowableSupplier<T> block) {
        try {
            return block.get();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void runAsUnchecked(ThrowableBlockExecutor block) {
        try {
            block.execute();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the consumer on every item; a failing item is logged and the rest still run. */
    public static <T> void forEachSafely(Iterable<T> items, ThrowableConsumer<T> consumer) {
        for (T item : items) {
            executeSilently((ThrowableBlockExecutor) () -> consumer.accept(item));
        }
    }
}
