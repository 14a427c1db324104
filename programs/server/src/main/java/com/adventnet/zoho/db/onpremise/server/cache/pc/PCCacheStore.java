package com.adventnet.zoho.db.onpremise.server.cache.pc;

import com.adventnet.zoho.db.onpremise.distributedserver.cache.ZAOPCacheFactory;
import com.zoho.bi.serverframework.cache.CacheStore;
import com.zoho.onprem.fw.pc.core.cache.PCCache;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class PCCacheStore implements CacheStore {

    private static PCCache<String, PCCacheEntry> createInstance() {
        return ZAOPCacheFactory
                .getOrCreatePersistableCentralisedCache("PC_CACHE_DETAILS", String.class,
                        PCCacheEntry.class);
    }

    static PCCache<String, PCCacheEntry> INSTANCE() {
        return Instance.INSTANCE;
    }

    private static class Instance {
        private static final PCCache<String, PCCacheEntry> INSTANCE = PCCacheStore.createInstance();
    }


    private static final Object LOCK = new Object();

    public void add(@Nonnull String key, @Nonnull String value) {
        this.add(key, Collections.singletonList(value));
    }

    /**
     * add categories and its corresponding properties into the cache
     *
     * @param key    key
     * @param values values
     */
    public void add(@Nonnull String key, @Nonnull List<String> values) {

        synchronized (LOCK) {
            PCCacheEntry cacheEntry = INSTANCE().get(key);

            /**
             * cacheEntry is checked whether it is not null and check the expiration time,
             * if it is expired then remove key from the cache, otherwise add the values
             * to the existing or a newly created entry
             */
            if (Objects.nonNull(cacheEntry) && cacheEntry.isExpired()) {
                INSTANCE().remove(key);
            } else {
                cacheEntry = Objects.isNull(cacheEntry) ? PCCacheEntry.create() : cacheEntry;
                cacheEntry.put(key, values);
                INSTANCE().put(key, cacheEntry);
            }
        }
    }


    public void remove(@Nonnull String key, @Nonnull String value) {
        this.remove(key, Collections.singletonList(value));
    }

    /**
     * Remove values from particular key
     *
     * @param key    key
     * @param values values
     */
    public void remove(@Nonnull String key, @Nonnull List<String> values) {

        synchronized (LOCK) {
            PCCacheEntry cacheEntry = INSTANCE().get(key);

            /**
             * cacheEntry is checked whether it is expired or not
             * if it is expired then remove key from the cache
             */
            if (Objects.nonNull(cacheEntry) && cacheEntry.isExpired()) {
                INSTANCE().remove(key);
            } else if (Objects.nonNull(cacheEntry)) {
                cacheEntry.remove(key, values);
                List<String> remaining = cacheEntry.get(key);
                if (Objects.isNull(remaining) || remaining.isEmpty()) {
                    INSTANCE().remove(key);
                } else {
                    INSTANCE().put(key, cacheEntry);
                }
            }
        }
    }


    public boolean exists(@Nonnull String key, @Nonnull String value) {
        PCCacheEntry cacheEntry = this.findValidEntry(key);
        return Objects.nonNull(cacheEntry) && cacheEntry.isValueExist(key, value);
    }

    /**
     * get value for particular key
     *
     * @param key
     * @return String
     */
    public String get(@Nonnull String key) {

        PCCacheEntry cacheEntry = this.findValidEntry(key);
        /**
         * cacheEntry is checked whether it is expired or not or null
         * return the value only if cacheEntry is not null and not expired
         */
        return Objects.nonNull(cacheEntry) ? cacheEntry.get(key).toString() : null;
    }

    /**
     * get list of values for particular key
     *
     * @param key
     * @return List<String>
     */
    public List<String> getAll(@Nonnull String key) {
        PCCacheEntry cacheEntry = this.findValidEntry(key);
        return Objects.nonNull(cacheEntry) ? cacheEntry.get(key) : null;
    }

    /**
     * get cache content for particular key
     *
     * @param key
     * @return PCCacheEntry
     */
    private PCCacheEntry findValidEntry(@Nonnull String key) {
        PCCacheEntry cacheEntry = INSTANCE().get(key);
        /**
         * check whether cacheEntry is expired or not
         * if it is expired then remove it from cache and return null otherwise return cacheEntry
         */
        if (Objects.nonNull(cacheEntry) && cacheEntry.isExpired()) {
            INSTANCE().remove(key);
            return null;
        }
        return cacheEntry;
    }

}
