package com.adventnet.zoho.db.qa;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Compares a file written by a test or an import with its reference.
 */
public class FileCheck {

    /** Whether two files (File objects or paths) hold the same bytes; false when either is missing. */
    public static boolean dataMatches(Object file, Object refFile) {
        return dataMatches(toFile(file), toFile(refFile), false);
    }

    /**
     * Whether two files hold the same data: as text line by line when asText is set, so that line
     * endings do not count, else byte by byte. False when either is missing.
     */
    public static boolean dataMatches(File file, File refFile, boolean asText) {
        try {
            return contentMatches(file, refFile, asText);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean contentMatches(File file, File refFile, boolean asText) throws IOException {
        if (file == null || refFile == null || !file.isFile() || !refFile.isFile()) {
            return false;
        }
        if (asText) {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            List<String> refLines = Files.readAllLines(refFile.toPath(), StandardCharsets.UTF_8);
            return lines.equals(refLines);
        }
        return file.length() == refFile.length() && Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(refFile.toPath()));
    }

    /** Whether both files exist with the same size (for streamed exports, whose bytes differ from run to run). */
    public static boolean fileSizeMatches(File file, File refFile) {
        return file != null && refFile != null && file.isFile() && refFile.isFile() && file.length() == refFile.length();
    }

    private static File toFile(Object file) {
        return file == null ? null : file instanceof File ? (File) file : new File(file.toString());
    }
}
