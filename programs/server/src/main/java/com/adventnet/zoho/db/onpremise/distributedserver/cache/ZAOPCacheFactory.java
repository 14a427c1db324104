/*
 * Hands out named caches by passing each request to the cache manager that PCCacheAPI.INSTANCE()
 * returns at the moment of the call, with the fixed service name "ZAOP" as the first argument. The
 * in-memory variants optionally take CacheOptions. The persistable and persistable-centralised
 * variants instead need the key and value classes. No manager reference is kept, so each call uses
 * whatever manager PCCacheAPI returns at that point.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.cache;

import com.zoho.onprem.fw.pc.core.cache.CacheManager;
import com.zoho.onprem.fw.pc.core.cache.CacheOptions;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheAPI;

import javax.annotation.Nonnull;

public class ZAOPCacheFactory {

    /**
     * Every manager call below takes this same service name before the cache name, so all caches
     * created here share it.
     */
    private static final String SERVICE_NAME = "ZAOP";

    public static <K, V> PCCache<K, V> getOrCreateInMemoryCache(@Nonnull String cacheName) {
        return getCacheManager().getOrCreateInMemoryCache(SERVICE_NAME, cacheName);
    }

    public static <K, V> PCCache<K, V> getOrCreateInMemoryCache(@Nonnull String cacheName, @Nonnull CacheOptions cacheOptions) {
        return getCacheManager().getOrCreateInMemoryCache(SERVICE_NAME, cacheName, cacheOptions);
    }

    public static <K, V> PCCache<K, V> getOrCreatePersistableCache(@Nonnull String cacheName, @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass) {
        return getCacheManager().getOrCreatePersistableCache(SERVICE_NAME, cacheName, keyClass, valueClass);
    }

    public static <K, V> PCCache<K, V> getOrCreatePersistableCentralisedCache(@Nonnull String cacheName, @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass) {
        return getCacheManager().getOrCreatePersistableCentralisedCache(SERVICE_NAME, cacheName, keyClass, valueClass);
    }

    private static CacheManager getCacheManager() {
        return PCCacheAPI.INSTANCE().getCacheManager();
    }
}
