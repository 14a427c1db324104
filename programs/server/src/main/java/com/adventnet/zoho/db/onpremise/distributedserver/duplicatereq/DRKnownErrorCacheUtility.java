/*
 * Remembers certain fetch failures per cache key in an in-memory cache, so that a repeated request
 * gets the same exception without recomputing while the underlying view is unchanged. A failed
 * fetch passes its exception to cacheErrorIfKnown, which stores it only for a non-null object id
 * and error code 7602 or 7603. Before a request is handled, validateAndThrowKnownErrorIfCached
 * looks up the entry and asks the content cache whether the view changed after the error time. If
 * nothing changed, the stored exception is rethrown. deleteCache removes one entry and purgeCache
 * removes them all.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.duplicatereq;

import com.adventnet.zoho.db.cache.util.ContentCacheUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.cache.ZAOPCacheFactory;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.zoho.onprem.fw.pc.core.cache.PCCache;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DRKnownErrorCacheUtility {
	private static final Logger LOGGER = Logger.getLogger(DRKnownErrorCacheUtility.class.getName());
	
	/**
	 * A single cache shared by every static method here, keyed by the request cache key.
	 */
	private static final PCCache<String, DRKnownErrorCache> KNOWN_ERRORS = ZAOPCacheFactory.getOrCreateInMemoryCache("DR_KNOWN_ERRORS");
	
	public static void cacheErrorIfKnown(Exception exception, String cacheKey, Long objId, ZDBRequest request) {
		// The error code comes from logging the exception through RequestLogUtil, so every failure
		// passed in is logged whether or not it gets cached.
		int errCode = RequestLogUtil.logException(request, exception, false).errCode.errorCode;
		// The object id is needed later to load the view config for the modification check, so
		// entries without one are never stored.
		if(objId != null && (7602 == errCode || errCode == 7603)) {
			LOGGER.log(Level.INFO, "Matching known error found. Adding it to the known error list. CacheKey :: {0}", cacheKey);
			DRKnownErrorCache errorCache = new DRKnownErrorCache();
			// Both timestamps start at the same instant. errorTime stays fixed as the reference
			// for change detection.
			errorCache.errorTime = errorCache.lastAccessTime = System.currentTimeMillis();
			errorCache.exception = exception;
			addOrUpdateErrorCache(cacheKey, errorCache);
		}
	}

	/**
	 * Returns normally if objId is null, if no entry exists, or if the view reports a change (a
	 * non-null cache miss). In that last case the entry stays in place and the caller goes on to
	 * fetch.
	 */
	public static void validateAndThrowKnownErrorIfCached(String cacheKey, Long objId, ZDBRequest req) throws Exception {
		if(objId != null) {
			DRKnownErrorCache errorCache = getErrorCache(cacheKey);
			if(errorCache != null) {
				ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
				boolean isRemoteDB = RemoteDBAPI.isLiveTable(objId, req);
				Long modTime = ContentCacheUtil.getLastModTimeOfView(req, vc);
				// The view's last modification time is compared against the time the error was
				// recorded. A null result means the view has not changed since then.
				String cacheMiss = ContentCacheUtil.getCacheMissIfModified(modTime, req, errorCache.errorTime, vc, isRemoteDB, true);
				if(cacheMiss == null) {
					// The access time is refreshed and the entry is written back into the cache on
					// each hit.
					errorCache.lastAccessTime = System.currentTimeMillis();
					addOrUpdateErrorCache(cacheKey, errorCache);
					LOGGER.log(Level.INFO, "No changes made in the view. Throwing the previously cached known error. CacheKey :: {0}", cacheKey);
					// The same exception instance is thrown to every repeated request until the
					// view changes or the entry is removed.
					throw errorCache.exception;
				}
			}
			
		}
	}
	
	public static void deleteCache(String cacheKey) {
		KNOWN_ERRORS.remove(cacheKey);
	}
	
	private static void addOrUpdateErrorCache(String cacheKey, DRKnownErrorCache errorCache) {
		KNOWN_ERRORS.put(cacheKey, errorCache);
	}

	private static DRKnownErrorCache getErrorCache(String cacheKey) {
		return KNOWN_ERRORS.get(cacheKey);
	}
	
	/**
	 * Cache entry pairing the failure with its fixed error time and the time it was last served.
	 */
	private static class DRKnownErrorCache implements Serializable {
		Exception exception;
		long errorTime;
		long lastAccessTime;
	}
	
	/**
	 * Clears every cached error for all keys.
	 */
	public static void purgeCache() {
		KNOWN_ERRORS.clear();
		LOGGER.log(Level.INFO, "Error Cache successfully purged");
	}
}
