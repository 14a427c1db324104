/*
 * Offers Redis-like keys with expiry and FIFO lists on top of a persistable centralised cache
 * named AUTO_GEN_CACHE. In that cache each partition id, as a string, maps to one AutoGenCacheDTO
 * holding all of that partition's keys. Every write loads the partition's DTO (or a new empty
 * one), changes it and puts the whole DTO back. The writing methods synchronize on the singleton,
 * which serialises them within this JVM. evictCache sweeps all partitions, dropping expired
 * key-value entries and deleting partitions that end up empty.
 */
package com.adventnet.zoho.db.onpremise.server.cache.autogen;

import com.adventnet.zoho.db.onpremise.distributedserver.cache.ZAOPCacheFactory;
import com.zoho.onprem.fw.pc.core.cache.PCCache;

import java.util.Optional;

public class AutoGenCacheAPI {
    /**
     * Partition used by the rpush and lpop overloads that take no partition id.
     */
    public static final long DEFAULT_PARTITION_ID = 0;

    private final PCCache<String, AutoGenCacheDTO> cache = ZAOPCacheFactory.getOrCreatePersistableCentralisedCache("AUTO_GEN_CACHE", String.class, AutoGenCacheDTO.class);

    private static AutoGenCacheAPI instance = null;

    /**
     * Lazily creates the single instance; being synchronized, concurrent first calls cannot build
     * two instances.
     */
    public static synchronized AutoGenCacheAPI getInstance() {
        if (instance == null) {
            instance = new AutoGenCacheAPI();
        }
        return instance;
    }

    private AutoGenCacheAPI() {

    }

    /**
     * A missing partition yields a new empty DTO, which is stored only if a later savePartition
     * call writes it.
     */
    private AutoGenCacheDTO getPartition(long partitionId) {
        return Optional
                .ofNullable(cache.get(String.valueOf(partitionId)))
                .orElse(new AutoGenCacheDTO());
    }

    private void savePartition(long partitionId, AutoGenCacheDTO dto) {
        cache.put(String.valueOf(partitionId), dto);
    }

    /**
     * expireTime is in seconds, since CacheEntry multiplies it by 1000.
     */
    public synchronized void put(long partitionId, String key, String value, int expireTime) {
        AutoGenCacheDTO dto = getPartition(partitionId);
        dto.put(key, value, expireTime);
        savePartition(partitionId, dto);
    }

    /**
     * An expired entry reads as null; the DTO drops it, but nothing saves the partition, so the
     * stored copy still holds it until evictCache runs.
     */
    public String get(long partitionId, String key) {
        AutoGenCacheDTO dto = getPartition(partitionId);
        return dto.get(key);
    }

    public synchronized void del(long partitionId, String key) {
        AutoGenCacheDTO dto = getPartition(partitionId);
        dto.remove(key);
        savePartition(partitionId, dto);
    }

    /**
     * Checks only key presence, so an expired entry not yet evicted, or a queue key, still reports
     * true.
     */
    public boolean exists(long partitionId, String key) {
        AutoGenCacheDTO dto = getPartition(partitionId);
        return dto.exists(key);
    }

    public synchronized void rpush(long partitionId, String key, String value) {
        AutoGenCacheDTO dto = getPartition(partitionId);
        dto.enqueue(key, value);
        savePartition(partitionId, dto);
    }

    /**
     * When the dequeue leaves the partition with no keys at all, the partition is removed from the
     * cache instead of saving an empty DTO; an unknown key gives null.
     */
    public synchronized String lpop(long partitionId, String key) {
        AutoGenCacheDTO dto = getPartition(partitionId);
        String val = dto.dequeue(key);
        if (!dto.getCacheMap().isEmpty()) {
            savePartition(partitionId, dto);
        } else {
            cache.remove(String.valueOf(partitionId));
        }
        return val;
    }

    public void rpush(String key, String value) {
        rpush(DEFAULT_PARTITION_ID, key, value);
    }

    public String lpop(String key) {
        return lpop(DEFAULT_PARTITION_ID, key);
    }

    public static void evictCache() {
        AutoGenCacheAPI instance = getInstance();
        synchronized (instance) {
            // Only CacheEntry values whose TTL has passed are removed; queue values never expire.
            // Each partition is then deleted if empty or written back trimmed.
            instance.cache.stream().forEach(entry -> {
                AutoGenCacheDTO dto = entry.value();
                dto.getCacheMap().entrySet().removeIf(e -> {
                    Object val = e.getValue();
                    if (val instanceof AutoGenCacheDTO.CacheEntry<?>) {
                        AutoGenCacheDTO.CacheEntry<?> cacheEntry = (AutoGenCacheDTO.CacheEntry<?>) val;
                        return cacheEntry.isExpired();
                    }
                    return false;
                });
                if (dto.getCacheMap().isEmpty()) {
                    instance.cache.remove(entry.key());
                } else {
                    instance.cache.put(entry.key(), dto);
                }
            });
        }
    }
}
