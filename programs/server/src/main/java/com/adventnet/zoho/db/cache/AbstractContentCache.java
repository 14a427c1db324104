package com.adventnet.zoho.db.cache;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.CacheConstants;
import com.adventnet.zoho.db.redis.RedisStats;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Base of the content caches: a failure to store a response is logged and never fails the request
 * that produced it.
 */
public abstract class AbstractContentCache implements ContentCache, CacheConstants {

	private static final Logger LOGGER = Logger.getLogger(AbstractContentCache.class.getName());

	@Override
	public void store(ZDBRequest request, long objId, String key, JSONObject cacheObj, boolean isTempCache) {
		try {
			storeCache(request, objId, key, cacheObj, isTempCache);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to store the content cache of " + objId, e);
		}
	}

	protected abstract void storeCache(ZDBRequest request, long objId, String key, JSONObject cacheObj, boolean isTempCache) throws Exception;

	/**
	 * Counts a cache miss of the kind CACHESTATSSTRING[missIndex].
	 */
	protected void storeCacheMissStats(ZDBRequest request, int missIndex) {
		RedisStats.storeCacheMissStats(request, CACHESTATSSTRING[missIndex]);
	}

	/**
	 * A stored response as the cache hands it out one by one.
	 */
	public static class StreamedCacheEntry {

		public final String key;
		public final long objId;
		public final String value;

		public StreamedCacheEntry(String key, long objId, String value) {
			this.key = key;
			this.objId = objId;
			this.value = value;
		}
	}
}
