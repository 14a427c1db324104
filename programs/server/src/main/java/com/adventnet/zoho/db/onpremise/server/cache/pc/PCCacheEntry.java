package com.adventnet.zoho.db.onpremise.server.cache.pc;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

class PCCacheEntry implements Serializable {

    private final Map<String, List<String>> entry = new ConcurrentHashMap<>();

    private final long createdAt = System.currentTimeMillis();

    private final long ttlMillis;

    private PCCacheEntry(@Nonnull Long expiryTime) {
        this.ttlMillis = expiryTime * 1000;
    }

    /**
     * PCCacheEntry is created for each categories and expiry time is provided
     *
     * @param expiryTime expiryTime in seconds
     * @return PCCacheEntry
     */
    public static PCCacheEntry create(@Nonnull Long expiryTime) {
        return new PCCacheEntry(expiryTime);
    }

    /**
     * PCCacheEntry is created without expiry
     *
     * @return PCCacheEntry
     */
    public static PCCacheEntry create() {
        return new PCCacheEntry(-1l);
    }

    /**
     * put key with value into cache
     *
     * @param key   key
     * @param value value
     */
    void put(@Nonnull String key, @Nonnull String value) {
        //getting the existing value
        List<String> valueList = getValueList(key);
        //adding the new value
        valueList.add(value);
        //put value to cache
        this.entry.put(key, valueList);
    }

    /**
     * put key with list of values into cache
     *
     * @param key    key
     * @param values values
     */
    void put(@Nonnull String key, @Nonnull List<String> values) {
        //getting the existing values
        List<String> valueList = getValueList(key);
        //adding the new values
        valueList.addAll(values);
        //put values to cache
        this.entry.put(key, valueList);
    }

    /**
     * get value from key
     *
     * @param key key
     * @return List<String>
     */
    List<String> get(@Nonnull String key) {
        //if key does not exists return empty list otherwise return values
        return Objects.isNull(this.entry.get(key)) ? new CopyOnWriteArrayList<>() : this.entry.get(key);
    }

    boolean isExpired() {
        return this.ttlMillis > 0 && (System.currentTimeMillis() - this.createdAt) > this.ttlMillis;
    }

    /**
     * returns entire object
     *
     * @return Map<String, List < String>>
     */
    public Map<String, List<String>> getEntry() {
        return Collections.unmodifiableMap(this.entry);
    }

    /**
     * get values  from key
     *
     * @param key key
     * @return List<String>
     */
    List<String> getValueList(@Nonnull String key) {
        return Optional.ofNullable(this.entry.get(key)).orElse(new CopyOnWriteArrayList<>());
    }

    /**
     * remove value
     *
     * @param key   key
     * @param value value
     */
    void remove(@Nonnull String key, @Nonnull String value) {
        List<String> valueList = getValueList(key);
        valueList.remove(value);
        if (valueList.isEmpty()) {
            this.removeByKey(key);
        }
    }

    /**
     * remove values
     *
     * @param key
     * @param values
     */
    void remove(@Nonnull String key, @Nonnull List<String> values) {
        List<String> valueList = getValueList(key);
        valueList.removeAll(values);
        if (valueList.isEmpty()) {
            this.removeByKey(key);
        }
    }

    /**
     * remove key and its corresponding values
     *
     * @param key key
     */
    void removeByKey(@Nonnull String key) {
        this.entry.remove(key);
    }

    /**
     * remove all content in cache
     */
    void clear() {
        this.entry.clear();
    }

    /**
     * returns true if key exists in cache
     *
     * @param key
     * @return boolean
     */
    boolean isExists(@Nonnull String key) {
        return this.entry.containsKey(key);
    }

    /**
     * returns true if value exists in cache for particular key
     *
     * @param key
     * @param value
     * @return boolean
     */
    boolean isValueExist(@Nonnull String key, @Nonnull String value) {
        List<String> valueList = getValueList(key);
        return valueList.contains(value);
    }
}
