// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.cache;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A PCCache kept in this process; entries expire after the configured minutes, when set. */
public class InMemoryPCCache<K, V> implements PCCache<K, V> {

    private final Map<K, V> values = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<K, Long> writtenAt = new java.util.concurrent.ConcurrentHashMap<>();
    private final long expireAfterMillis;

    public InMemoryPCCache(long expireAfterMinutes) {
        this.expireAfterMillis = expireAfterMinutes * 60_000L;
    }

    private void expire() {
        if (expireAfterMillis > 0) {
            long limit = System.currentTimeMillis() - expireAfterMillis;
            writtenAt.forEach((k, t) -> {
                if (t < limit) {
                    values.remove(k);
                    writtenAt.remove(k);
                }
            });
        }
    }

    @Override
    public V get(K key) {
        expire();
        return values.get(key);
    }

    @Override
    public void put(K key, V value) {
        values.put(key, value);
        writtenAt.put(key, System.currentTimeMillis());
    }

    @Override
    public V remove(K key) {
        writtenAt.remove(key);
        return values.remove(key);
    }

    @Override
    public boolean containsKey(K key) {
        expire();
        return values.containsKey(key);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        expire();
        return values.entrySet();
    }

    @Override
    public void clear() {
        values.clear();
        writtenAt.clear();
    }
}
