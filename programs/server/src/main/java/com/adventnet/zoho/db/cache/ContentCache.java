package com.adventnet.zoho.db.cache;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * A store of views' cached responses, by cache key. Each cache mode that keeps its responses apart
 * from the built-in JVM map and Redis has one.
 */
public interface ContentCache {

	/**
	 * Stores the cached response (the JSON of ZDBContentCacheAPI.createResponse) under the key.
	 */
	void store(ZDBRequest request, long objId, String key, JSONObject cacheObj, boolean isTempCache);

	/**
	 * The cached response of the key, or null when there is none.
	 */
	JSONObject retrieve(ZDBRequest req, String key, long objId, long lastModifiedTime) throws Exception;

	void evict(long objId, String key);

	/**
	 * Marks the key as used now, which keeps it from expiring.
	 */
	void updateExpiry(ZDBRequest req, long objId, String key, boolean isTempCache);

	/**
	 * Removes the responses that have not been used for longer than they may be kept.
	 */
	void evictLeastRecentlyUsedCache();

	void clearAllCache();

	/**
	 * Reads what is stored into memory where the cache keeps an index of its keys.
	 */
	void loadCache();

	void streamCacheToConsumer(Consumer<AbstractContentCache.StreamedCacheEntry> consumer);

	/**
	 * The name of the mode, for the admin pages.
	 */
	String getCachingMode();

	/**
	 * Cached responses whose keys match the pattern, where * stands for any text.
	 */
	Map<String, String> getCacheByPattern(String pattern) throws Exception;

	long deleteCacheByPattern(String pattern);

	long getCacheCount() throws Exception;
}
