// Stand-in for the maker's framework utilities.
package com.zoho.framework.utils.archive;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/**
 * Unpacks zip archives. Archives encrypted with a password are not read here: the JDK's zip
 * reader refuses their entries.
 */
public final class SevenZipUtils {

    private SevenZipUtils() {
    }

    public static void unZip(String archive, String destination) throws IOException {
        unZip(new File(archive), new File(destination), null, null, null);
    }

    /**
     * Unpacks the entries named in includeFiles (all when null), except those in excludeFiles.
     * A password-protected entry fails with a ZipException.
     */
    public static void unZip(File archive, File destination, String[] includeFiles, String[] excludeFiles, String password) throws IOException {
        Path dest = destination.toPath().toAbsolutePath().normalize();
        Set<String> include = includeFiles == null ? null : new HashSet<>(Arrays.asList(includeFiles));
        Set<String> exclude = excludeFiles == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(excludeFiles));
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new FileInputStream(archive))) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if ((include != null && !include.contains(e.getName())) || exclude.contains(e.getName())) {
                    continue;
                }
                Path target = dest.resolve(e.getName()).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("Entry outside the destination: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
