/*
 * Holds one partition's data as a single concurrent map in which each key holds either a
 * CacheEntry (a string with a TTL) or a ConcurrentLinkedQueue of strings. Key-value and queue
 * methods share this map and cast what they find, so a key must be used with only one kind.
 */
package com.adventnet.zoho.db.onpremise.server.cache.autogen;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AutoGenCacheDTO implements Serializable {
    private Map<String, Object> cacheMap = new ConcurrentHashMap<>();

    // Key-Value Cache
    public void put(String key, String value, int expireTime) {
        cacheMap.put(key, new CacheEntry<>(value, expireTime));
    }

    /**
     * Expiry is checked lazily on read: an expired entry is removed from the map and reported as
     * null.
     */
    public String get(String key) {
        CacheEntry<String> entry = (CacheEntry<String>) cacheMap.get(key);
        if (entry == null) return null;
        if (entry.isExpired()) {
            cacheMap.remove(key);
            return null;
        }
        return entry.getValue();
    }

    public void remove(String key) {
        cacheMap.remove(key);
    }

    /**
     * Reports true for expired entries and queue keys alike, since nothing is checked beyond
     * presence.
     */
    public boolean exists(String key) {
        return cacheMap.containsKey(key);
    }

    public void clear() {
        cacheMap.clear();
    }

    // List (Queue)
    public void enqueue(String key, String value) {
        // Creates the queue on the first enqueue for a key; values come out in the order they were
        // added.
        ConcurrentLinkedQueue<String> queue = (ConcurrentLinkedQueue<String>) cacheMap.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>());
        queue.add(value);
    }

    /**
     * The key is removed as soon as its queue drains, so no empty queue stays in the map; for
     * example, enqueue "a" then dequeue returns "a" and removes the key.
     */
    public String dequeue(String key) {
        ConcurrentLinkedQueue<String> queue = (ConcurrentLinkedQueue<String>) cacheMap.get(key);
        if (queue == null) return null;
        String value = queue.poll();
        if (queue.isEmpty()) {
            cacheMap.remove(key);
        }
        return value;
    }

    public Map<String, Object> getCacheMap() {
        return cacheMap;
    }

    // Helper class to store TTL
    public static class CacheEntry<T> implements Serializable {
        private final String value;
        private final long createdAt;
        private final long ttlMillis;

        /**
         * ttl is in seconds, so 60 gives ttlMillis 60000.
         */
        CacheEntry(String value, long ttl) {
            this.value = value;
            this.createdAt = System.currentTimeMillis();
            this.ttlMillis = ttl * 1000;
        }

        public String getValue() {
            return value;
        }

        /**
         * The check is strictly greater, so an entry created with ttl 0 counts as expired once at
         * least one millisecond has passed.
         */
        boolean isExpired() {
            return (System.currentTimeMillis() - createdAt) > ttlMillis;
        }
    }
}
