// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Whether high availability is configured: set by the system properties "ha.enabled" and "db.ha.enabled". */
public final class HAHelper {

    private HAHelper() {
    }

    public static boolean isHAEnabled() {
        return Boolean.getBoolean("ha.enabled");
    }

    public static boolean isDataBaseHAEnabled() {
        return Boolean.getBoolean("db.ha.enabled");
    }
}
