/*
 * Stores content cache values as rows in a database table, while a shared, persistable in-memory
 * map keeps per-key details: row id, generation time, last access time and keep-alive time. A
 * store writes the row first and then records its details in the map. A read looks up the row id
 * in the map, then fetches that row, and drops the map entry if the row is gone. Eviction removes
 * the map entry at once and deletes the row later on a named fixed thread pool set up in the
 * constructor. loadCache rebuilds the map from the table, and the stale-entry sweep runs only on
 * the primary app.
 */
package com.adventnet.zoho.db.onpremise.server.cache.contentcache;

import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.adventnet.zoho.db.cache.AbstractContentCache;
import com.adventnet.zoho.db.cache.util.ContentCacheUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.distributedserver.cache.ZAOPCacheFactory;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DBServerContentCache extends AbstractContentCache {

    private static final Logger LOGGER = Logger.getLogger(DBServerContentCache.class.getName());

    /**
     * Maps each cache key to the details of its current row; retrieve, evict and updateExpiry act
     * only on keys found here, so a row with no entry in this map is never read through this
     * class.
     */
    private final PCCache<String, DBServerContentCacheDetails> cacheDetailsMap;

    public static final String THREAD_POOL_NAME = "DB_SERVER_CONTENT_CACHE";

    public DBServerContentCache() {
        // Get-or-create by name, so every instance of this class works on the same named cache.
        cacheDetailsMap = ZAOPCacheFactory.getOrCreatePersistableCentralisedCache("DB_SERVER_CONTENT_CACHE_DETAILS", String.class, DBServerContentCacheDetails.class);
        try {
            int threadPoolSize = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("dbserver.contentcache.threadpool.size","10"));
            int queueSize = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("dbserver.contentcache.threadpool.queue.size","100"));
            // Defaults are 10 threads and a queue of 100; the rejection handler does nothing, so a
            // delete submitted when the queue is full is dropped and its row stays in the table.
            TaskExecutor.newFixedExecutor(THREAD_POOL_NAME, threadPoolSize, queueSize,(r,e)->{
                /*Rejected tasks are dropped*/
            });
        } catch (Exception e) {
            // The pool is registered by name for the whole process, so building a second instance
            // hits "already exists", which is tolerated; any other failure aborts construction.
            if(!e.getMessage().equals("TaskExecutor '"+THREAD_POOL_NAME+"' already exists")) {
                throw new RuntimeException("Unable to create ThreadPool", e);
            }
        }
    }
    @Override
    protected void storeCache(ZDBRequest request, long objId, String key, JSONObject cacheObj, boolean isTempCache) throws Exception {

        ContentCacheUtil.validateAndUpdateParams(cacheObj, request, objId);

        // Size is estimated at two bytes per char of the JSON text before compression, e.g. 5,000
        // chars gives 10,000, which is compared against the configured max.
        long cacheSize = cacheObj.toString().length() *2L;

        if (ContentCacheUtil.getCacheMaxSize() <  cacheSize) {

            // Oversized content is counted as a cache miss and not stored, and any older entry for
            // the key is left as it was.
            storeCacheMissStats(request, 24);
            LOGGER.log(Level.INFO,"can not store cache due to exceeding allowed max size. key -> {0}, cache size -> {1}",new Object[]{key,cacheSize});
            return;
        }
        // The insert replaces any row for the key under a new id and returns null on failure; the
        // map entry is then removed so it cannot point at a row id that may no longer exist.
        DBServerContentCacheDetails cacheDet = DBServerContentCacheUtil.insertCacheIntoCacheTable(key, cacheObj);
        if (cacheDet != null) {
            cacheDetailsMap.put(key, cacheDet);
        } else {
            cacheDetailsMap.remove(key);
        }
    }
    public void loadCache() {
        // Clears first so keys with no row in the table do not survive the reload.
        cacheDetailsMap.clear();
        cacheDetailsMap.putAll(DBServerContentCacheUtil.getCacheDetails());
    }
    @Override
    public void evict(long objId, String key) {
        // The map entry goes first, so retrieve misses at once while the row delete is still
        // queued.
        NullSafeExecutor.acceptIfPresent(cacheDetailsMap.get(key), cacheDetails -> {
            cacheDetailsMap.remove(key);
            long cacheId = cacheDetails.getCacheId();
            removeContentCacheAsync(key, cacheId);
        });
    }
    private void removeContentCacheAsync(String key, long cacheId) {

        try {
            // Deletes by key and id together, so a newer row stored under the same key with a new
            // id is not removed.
            Thread thread = new Thread(() -> DBServerContentCacheUtil.deleteCache(key, cacheId));

            TaskExecutor.getExecutor(THREAD_POOL_NAME).submit(thread);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while removing cache from DBServer", e);
        }
    }
    @Override
    public void updateExpiry(ZDBRequest req, long objId, String key, boolean isTempCache) {

        // The in-memory time changes only if the table update succeeded, and the details are put
        // back so the cache holds the new time.
        NullSafeExecutor.acceptIfPresent(cacheDetailsMap.get(key), cacheDet -> {
            long currentTime = System.currentTimeMillis();
            if(DBServerContentCacheUtil.updateLastAccessTime(key, cacheDet.getCacheId(), currentTime)) {
                cacheDet.updateLastAccessTime(currentTime);
                cacheDetailsMap.put(key, cacheDet);
            }
        });
    }

    @Override
    public void streamCacheToConsumer(Consumer<AbstractContentCache.StreamedCacheEntry> consumer) {
        DBServerContentCacheUtil.streamCacheToConsumer((key, value) -> {
            // Keys are JSON text; a key without OBJID gets -1.
            long objId = new JSONObject(key).optLong("OBJID", -1);
            consumer.accept(new StreamedCacheEntry(key, objId, value));
        });
    }

    @Override
    public JSONObject retrieve(ZDBRequest req, String key, long objId, long lastModifiedTime) throws Exception {
        String cacheStr = retrieve(key, objId);
        return cacheStr != null ? new JSONObject(cacheStr) : null;
    }

    public String retrieve(String key, long objId) throws Exception {
        // With no details for the key the result is null and no query runs.
        return NullSafeExecutor.tryGetSafely(cacheDetailsMap.get(key), cacheDetails -> {
            String cacheObj = DBServerContentCacheUtil.getCache(key, cacheDetails.getCacheId());
            // If the row is gone (deleted elsewhere or by a pattern delete), the stale map entry
            // is dropped so later reads skip the query.
            NullSafeExecutor.executeIfNotPresent(cacheObj, () -> cacheDetailsMap.remove(key));
            return cacheObj;
        }).orElse(null);
    }
    @Override
    public void evictLeastRecentlyUsedCache() {

        PCAppDistribution pcAppDistribution = PCAppDistribution.INSTANCE();
        // Apps other than the primary return without touching the map or the table.
        if (!pcAppDistribution.isPrimaryApp()) {
            return;
        }
        try {
            long currentTime = System.currentTimeMillis();
            cacheDetailsMap.stream().forEach((entry) -> {

                DBServerContentCacheDetails cacheDetail = entry.value();
                // Idle time in ms is checked against keep-alive, e.g. last access 10:00 and
                // keep-alive 1,800,000 ms (30 min): at 10:45 idle is 2,700,000 ms, which exceeds
                // it, so the entry is removed.
                long timeInMS = currentTime - cacheDetail.getLastAccessedTime();
                if (cacheDetail.getCacheKeepAliveTime() < timeInMS) {

                    cacheDetailsMap.remove(entry.key());
                    LOGGER.log(Level.FINE, "Cache details were deleted from memory as they were not accessed for {0}minutes. CacheKey :: {1}", new Object[]{TimeUnit.MILLISECONDS.toMinutes(timeInMS), entry.key()});
                }
            });
            // The map sweep above touches only memory; the table rows are removed by this separate
            // query using the same current time.
            DBServerContentCacheUtil.removeOlderEntriesFromCache(currentTime);
            LOGGER.log(Level.INFO, "After evicting the older cache, there are {0} caches remaining in the DB.", getCacheCount());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "An exception occurred while removing older cache keys from memory.", e);
        }
    }
    @Override
    public void clearAllCache() {
        // The map is cleared before the table so no entry points at a truncated row.
        cacheDetailsMap.clear();
        DBServerContentCacheUtil.truncateCacheTable();
    }

    @Override
    public String getCachingMode() {
        return "DB_SERVER_CACHE";
    }

    @Override
    public Map<String, String> getCacheByPattern(String pattern) throws Exception {

        // The caller's pattern is converted by replaceAndGetPattern before it goes into the SQL.
        pattern = ContentCacheUtil.replaceAndGetPattern(pattern);
        return DBServerContentCacheUtil.getCacheByPattern(pattern);
    }

    @Override
    public long deleteCacheByPattern(String pattern) {

        pattern = ContentCacheUtil.replaceAndGetPattern(pattern);
        // Returns the number of rows deleted; map entries for those keys stay until retrieve finds
        // their rows missing.
        return DBServerContentCacheUtil.deleteCacheByPattern(pattern);
    }
    @Override
    public long getCacheCount() throws Exception {
        // Counts rows in the table, not entries in the map.
        return DBServerContentCacheUtil.getCacheCount();
    }
}
