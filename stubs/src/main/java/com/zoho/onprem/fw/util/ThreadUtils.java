// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void sleepSilently(long duration, java.util.concurrent.TimeUnit unit) {
        sleepSilently(unit.toMillis(duration));
    }

    public static void sleepSilently(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
