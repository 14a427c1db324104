// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.conf;

import org.json.JSONObject;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Reads a {@link Config} from properties, a map or a file. */
public final class ConfigFactory {

    private ConfigFactory() {
    }

    public static Config parseProperties(Properties properties) {
        Map<String, String> map = new LinkedHashMap<>();
        properties.stringPropertyNames().forEach(k -> map.put(k, properties.getProperty(k)));
        return new Config(map);
    }

    public static Config parseMap(Map<String, ?> map) {
        Map<String, String> values = new LinkedHashMap<>();
        map.forEach((k, v) -> values.put(k, v == null ? null : String.valueOf(v)));
        return new Config(values);
    }

    public static Config parseFile(File file, ConfigFormat format) {
        return parseFile(file.toPath(), format);
    }

    /**
     * PROPERTIES files are read as java properties; JSON objects are flattened into dotted keys;
     * HOCON files are read line by line as "key = value" or "key : value" pairs.
     */
    public static Config parseFile(Path path, ConfigFormat format) {
        String text;
        try {
            text = new String(Files.readAllBytes(path), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, String> values = new LinkedHashMap<>();
        switch (format) {
            case PROPERTIES:
                Properties p = new Properties();
                try {
                    p.load(new StringReader(text));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return parseProperties(p);
            case JSON:
                flatten("", new JSONObject(text), values);
                return new Config(values);
            default:
                for (String line : text.split("\\R")) {
                    String l = line.trim();
                    if (l.isEmpty() || l.startsWith("#") || l.startsWith("//")) {
                        continue;
                    }
                    int i = l.indexOf('=');
                    int j = l.indexOf(':');
                    int at = i < 0 ? j : j < 0 ? i : Math.min(i, j);
                    if (at > 0) {
                        values.put(l.substring(0, at).trim(), unquote(l.substring(at + 1).trim()));
                    }
                }
                return new Config(values);
        }
    }

    private static String unquote(String v) {
        return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }

    private static void flatten(String prefix, JSONObject json, Map<String, String> values) {
        for (String key : json.keySet()) {
            Object v = json.get(key);
            if (v instanceof JSONObject) {
                flatten(prefix + key + ".", (JSONObject) v, values);
            } else {
                values.put(prefix + key, String.valueOf(v));
            }
        }
    }
}
