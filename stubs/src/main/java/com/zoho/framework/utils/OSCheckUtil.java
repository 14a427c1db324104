// Stand-in for the maker's framework utilities.
package com.zoho.framework.utils;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public final class OSCheckUtil {

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OSCheckUtil() {
    }

    public static boolean isWindows() {
        return OS.contains("win");
    }

    public static boolean isMac() {
        return OS.contains("mac");
    }

    public static boolean isLinux() {
        return OS.contains("nux") || OS.contains("nix");
    }
}
