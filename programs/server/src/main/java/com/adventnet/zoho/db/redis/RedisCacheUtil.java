package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBContentCacheAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Cached responses (type 0) and view configs (type 1) in the cache clusters of Redis, one key an
 * object and cache key, routed by the object id. Each stored value carries the build that made it,
 * and a request that serves data older than the latest change is marked on the request.
 */
public class RedisCacheUtil implements RedisConstants {

	private static final Logger LOGGER = Logger.getLogger(RedisCacheUtil.class.getName());

	/** Key prefixes by cache type; a pattern on a prefix counts or deletes one kind of entry. */
	public static final String[] CACHE_TYPE_KEYS = {"CONTENTCACHE_", "VIEWCONFIG_"};

	static String redisKey(Long objId, int type, String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return CACHE_TYPE_KEYS[type] + objId + "_" + hex;
		} catch (Exception e) {
			return CACHE_TYPE_KEYS[type] + objId + "_" + key;
		}
	}

	static int getExpireTime() {
		return Integer.parseInt(ZDBGlobalSettings.get("zdb.redis.cache.expireTime", String.valueOf(MAX_EXPIRETIME)));
	}

	public static void store(ZDBRequest req, Long objId, int type, String key, JSONObject cacheObj, long genTime) {
		store(req, objId, type, key, cacheObj, genTime, getExpireTime());
	}

	public static void store(ZDBRequest req, Long objId, int type, String key, JSONObject cacheObj, long genTime, int expireTime) {
		try {
			cacheObj.put("GENTIME", genTime);
			cacheObj.put("BUILDVERSION", ZDBGeneralUtil.getCurrentBuildVersion());
			RedisCacheAPI.setExpire(objId, redisKey(objId, type, key), cacheObj.toString(), expireTime);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in storing redis cache of " + objId, e);
		}
	}

	/**
	 * The stored entry, or null (the reason in the request's CACHEMISS_TYPE) when there is none or
	 * it was made by another build whose cache may not be used.
	 */
	public static JSONObject retrieve(ZDBRequest req, Long objId, int type, String key, Long modTime) {
		String value = RedisCacheAPI.get(objId, redisKey(objId, type, key));
		if (value == null) {
			return null;
		}
		try {
			JSONObject cacheObj = new JSONObject(value);
			String build = cacheObj.optString("BUILDVERSION", ZDBGeneralUtil.getCurrentBuildVersion());
			if (!build.equals(ZDBGeneralUtil.getCurrentBuildVersion()) && !RedisUtil.canUseOldBuildCache(build)) {
				req.setAttribute(CACHEMISS_TYPE, "BUILD_CHANGED");
				delete(objId, type, key);
				return null;
			}
			return cacheObj;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unreadable redis cache of " + objId, e);
			delete(objId, type, key);
			return null;
		}
	}

	public static void delete(Long objId, int type, String key) {
		RedisCacheAPI.del(objId, redisKey(objId, type, key));
	}

	public static void extendExpiry(ZDBRequest req, Long objId, int type, String key, int expireTime) {
		RedisAPI.expire(RedisCacheAPI.getRedisNameSpace(objId), redisKey(objId, type, key), expireTime);
	}

	/** Marks the request as served from data of genTime, of one of OLD_CACHE_TYPES. */
	public static void setServingOldCache(ZDBRequest req, long genTime, int oldCacheType) {
		req.setAttribute(SERVING_OLD_CACHE, genTime);
		req.setAttribute(OLD_CACHE_TYPE, oldCacheType);
	}

	private static boolean isServingOldCache(ZDBRequest req, int oldCacheType) {
		return req.getAttribute(SERVING_OLD_CACHE) != null && Integer.valueOf(oldCacheType).equals(req.getAttribute(OLD_CACHE_TYPE));
	}

	public static boolean isServingQTOldCache(ZDBRequest req) {
		return isServingOldCache(req, OLDCACHE_QT);
	}

	public static boolean isServingColDBOldCache(ZDBRequest req) {
		return isServingOldCache(req, OLDCACHE_COLDB);
	}

	public static boolean isServingDataCacheOldCache(ZDBRequest req) {
		return isServingOldCache(req, OLDCACHE_DATA_CACHE);
	}

	/** The time of the data a response was made from: that of the old data served, if older. */
	public static Long getGenTimeIfOldData(ZDBRequest req, long genTime) {
		Object old = req.getAttribute(SERVING_OLD_CACHE);
		if (old instanceof Long && (Long) old > 0) {
			return Math.min((Long) old, genTime);
		}
		return genTime;
	}

	/** How old (in milliseconds) data may be to be served while newer data is made. */
	public static long getOldCacheMaxTime(ZDBRequest req, Long dbId, int viewType, Long ownerzuId) {
		String minutes = ZDBGlobalSettings.get("redis.oldcache.maxtime.db." + dbId,
				ZDBGlobalSettings.get("redis.oldcache.maxtime", OLDCACHE_MAXTIME));
		return Long.parseLong(minutes) * MINUTE_CONSTANT;
	}

	/** True, marking the request, when a response older than its data may still be served. */
	public static boolean canServeOldCache(ZDBRequest req, Long objId, long cacheGenTime) {
		if (!ZDBContentCacheAPI.isOldCacheServable(req)) {
			return false;
		}
		Long ownerzuId = ZDBGeneralUtil.getOwnerZuid(req);
		Long dbId = null;
		int viewType = -1;
		try {
			com.adventnet.zoho.db.metadata.ViewConfig vc = com.adventnet.zoho.db.metadata.ZDBCacheAPI.getConfig(objId, req);
			dbId = vc.getDBID();
			viewType = vc.getViewType();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in reading the view of " + objId, e);
			return false;
		}
		if (System.currentTimeMillis() - cacheGenTime > getOldCacheMaxTime(req, dbId, viewType, ownerzuId)) {
			return false;
		}
		setServingOldCache(req, cacheGenTime, OLDCACHE_CONTENT_CACHE);
		return true;
	}
}
