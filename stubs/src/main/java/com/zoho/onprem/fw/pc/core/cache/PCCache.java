// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.cache;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A named cache of key-value pairs. */
public interface PCCache<K, V> {
    V get(K key);

    void put(K key, V value);

    V remove(K key);

    boolean containsKey(K key);

    Set<Map.Entry<K, V>> entrySet();

    void clear();

    default void putAll(Map<? extends K, ? extends V> entries) {
        entries.forEach(this::put);
    }

    default void removeAll(Collection<? extends K> keys) {
        keys.forEach(this::remove);
    }

    /** The entries of the cache as key-value pairs. */
    default Stream<com.zoho.toolkit.cache.Entry<K, V>> stream() {
        return entrySet().stream().map(e -> new com.zoho.toolkit.cache.Entry<>(e.getKey(), e.getValue()));
    }
}
