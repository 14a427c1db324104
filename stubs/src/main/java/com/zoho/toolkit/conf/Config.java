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

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key).trim());
    }

    public Optional<String> getStringOrEmpty(String key) {
        return Optional.ofNullable(values.get(key));
    }

    /** A list setting: a JSON array, or values separated by commas. */
    public List<String> getStrings(String key) {
        String v = getString(key).trim();
        List<String> list = new ArrayList<>();
        if (v.startsWith("[")) {
            org.json.JSONArray array = new org.json.JSONArray(v);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } else {
            for (String item : v.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    /** One new object of each class the list setting names, made with its constructor without arguments. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getInstances(String key) {
        List<T> instances = new ArrayList<>();
        for (String className : getStrings(key)) {
            try {
                instances.add((T) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + className + " for " + key, e);
            }
        }
        return instances;
    }

    /** The settings under the given path, with the path taken off their keys. */
    public Config getConfig(String path) {
        String prefix = path + ".";
        Map<String, String> sub = new LinkedHashMap<>();
        values.forEach((k, v) -> {
            if (k.startsWith(prefix)) {
                sub.put(k.substring(prefix.length()), v);
            }
        });
        if (sub.isEmpty()) {
            throw new NoSuchElementException("No setting " + path);
        }
        return new Config(sub);
    }

    public Map<String, String> asMap() {
        return values;
    }
}
