// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** File helpers of the distribution framework. */
public final class FileUtils {

    public static final String SERVER_HOME = Paths.get(System.getProperty("server.home", System.getProperty("user.dir"))).toAbsolutePath().normalize().toString();

    private FileUtils() {
    }

    public static void deleteDirectory(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    /** Replaces every match of the pattern in the file's text. */
    public static void findAndReplaceInFile(Path file, String searchPattern, String replacement) throws IOException {
        String text = new String(Files.readAllBytes(file), java.nio.charset.StandardCharsets.UTF_8);
        Files.write(file, text.replaceAll(searchPattern, replacement).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
