// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.cache;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Caches by name: asking twice for a name gives the same cache. */
public final class PCCacheFactory {

    private static final Map<String, PCCache<?, ?>> CACHES = new java.util.concurrent.ConcurrentHashMap<>();

    private PCCacheFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <K, V> PCCache<K, V> getOrCreateInMemoryCache(String name, CacheOptions options) {
        return (PCCache<K, V>) CACHES.computeIfAbsent(name, n -> new InMemoryPCCache<>(options == null ? 0 : options.getExpireAfter()));
    }

    public static <K, V> PCCache<K, V> getOrCreateInMemoryCache(String name) {
        return getOrCreateInMemoryCache(name, null);
    }

    public static <K, V> PCCache<K, V> getOrCreatePersistableCache(String name, Class<K> keyClass, Class<V> valueClass) {
        return getOrCreateInMemoryCache(name, null);
    }

    public static <K, V> PCCache<K, V> getOrCreateCentralisedPersistableCache(String name, Class<K> keyClass, Class<V> valueClass) {
        return getOrCreateInMemoryCache(name, null);
    }
}
