package com.adventnet.zoho.db.qa;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

public class TestCompare {
    /**
     * Compares the new file with the reference line by line. Returns true when they differ, and
     * then writes each differing line of both into the diff file.
     */
    public boolean diffCompare(String newFile, String refFile, String diffFile) {
        List<String> newLines = readLines(newFile);
        List<String> refLines = readLines(refFile);
        List<String> diff = new ArrayList<String>();
        int count = Math.max(newLines.size(), refLines.size());
        for (int i = 0; i < count; i++) {
            String newLine = i < newLines.size() ? newLines.get(i) : null;
            String refLine = i < refLines.size() ? refLines.get(i) : null;
            if (newLine == null || !newLine.equals(refLine)) {
                diff.add((i + 1) + "c" + (i + 1));
                diff.add("< " + (newLine == null ? "" : newLine));
                diff.add("> " + (refLine == null ? "" : refLine));
            }
        }
        return writeDiff(diffFile, diff);
    }

    /**
     * Compares two JSON arrays whatever the order of their elements. Returns true when they
     * differ, and then writes the elements found in only one of them into the diff file.
     */
    public boolean diffCompareForJsonArray(String newFile, String refFile, String diffFile) {
        List<String> newItems = readItems(newFile);
        List<String> refItems = readItems(refFile);
        List<String> diff = new ArrayList<String>();
        for (String item : newItems) {
            if (!refItems.remove(item)) {
                diff.add("< " + item);
            }
        }
        for (String item : refItems) {
            diff.add("> " + item);
        }
        return writeDiff(diffFile, diff);
    }

    private static List<String> readItems(String name) {
        JSONArray array = new JSONArray(String.join("\n", readLines(name)));
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            items.add(String.valueOf(array.get(i)));
        }
        return items;
    }

    private static List<String> readLines(String name) {
        try {
            return Files.readAllLines(Paths.get(name), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean writeDiff(String name, List<String> diff) {
        if (diff.isEmpty()) {
            return false;
        }
        try {
            Files.write(Paths.get(name), diff, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }
}
