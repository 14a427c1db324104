// Stand-in for the maker's framework utilities.
package com.zoho.framework.utils;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** File helpers of the server framework. */
public final class FileUtils {

    public static final String SERVER_HOME = System.getProperty("server.home", System.getProperty("user.dir"));

    private FileUtils() {
    }

    public static Properties readPropertyFile(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    public static void writeToFile(File file, Properties props, String comments) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, comments);
        }
    }

    public static void copyFile(Path source, Path target, CopyOption... options) throws IOException {
        Files.copy(source, target, options.length == 0 ? new CopyOption[] {StandardCopyOption.REPLACE_EXISTING} : options);
    }

    public static void copyFile(File source, File target, CopyOption... options) throws IOException {
        copyFile(source.toPath(), target.toPath(), options);
    }

    public static void moveFile(File source, File target) throws IOException {
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void forceDelete(File file) throws IOException {
        if (file.isDirectory()) {
            deleteDirectory(file);
        } else {
            Files.delete(file.toPath());
        }
    }

    public static void deleteDirectory(File dir) throws IOException {
        if (!dir.exists()) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    /** Deletes the file or directory; false when something could not be deleted. */
    public static boolean deleteDir(File dir) {
        try {
            deleteDirectory(dir);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
