// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.conf;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A flat, read-only set of settings with typed getters. */
public class Config {

    private final Map<String, String> values;

    public Config(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public boolean hasPath(String key) {
        return values.containsKey(key);
    }

    public String getString(String key) {
        String v = values.get(key);
        if (v == null) {
            throw new NoSuchElementException("No setting " + key);
        }
        return v;
    }

    public String getString(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    public int getInt(String key) {
        return Integer.parseInt(getString(key).trim());
    }

    public int getInt(String key, int defaultValue) {
        String v = values.get(key);
        return v == null || v.trim().isEmpty() ? defaultValue : Integer.parseInt(v.trim());
    }

    public long getLong(String key, long defaultValue) {
        String v = values.get(key);
        return v == null || v.trim().isEmpty() ? defaultValue : Long.parseLong(v.trim());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String v = values.get(key);
        return v == null || v.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(v.trim());
    }

    public Map<String, String> asMap() {
        return values;
    }
}
