// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.cache;

/**
 * The caches of the services: a cache is named by its service and its own name, so two services
 * may use the same cache name apart.
 */
public class CacheManager {

    private static String key(String serviceName, String cacheName) {
        return serviceName + "." + cacheName;
    }

    public <K, V> PCCache<K, V> getOrCreateInMemoryCache(String serviceName, String cacheName) {
        return PCCacheFactory.getOrCreateInMemoryCache(key(serviceName, cacheName));
    }

    public <K, V> PCCache<K, V> getOrCreateInMemoryCache(String serviceName, String cacheName, CacheOptions cacheOptions) {
        return PCCacheFactory.getOrCreateInMemoryCache(key(serviceName, cacheName), cacheOptions);
    }

    public <K, V> PCCache<K, V> getOrCreatePersistableCache(String serviceName, String cacheName, Class<K> keyClass, Class<V> valueClass) {
        return PCCacheFactory.getOrCreatePersistableCache(key(serviceName, cacheName), keyClass, valueClass);
    }

    public <K, V> PCCache<K, V> getOrCreatePersistableCentralisedCache(String serviceName, String cacheName, Class<K> keyClass, Class<V> valueClass) {
        return PCCacheFactory.getOrCreateCentralisedPersistableCache(key(serviceName, cacheName), keyClass, valueClass);
    }
}
