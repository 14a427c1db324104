package com.adventnet.zoho.db.redis;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Cache checking for QA: a request with REDIS_QA=true (when redis.qa.enable is on) generates its
 * response afresh even when a cached one exists, and the two are compared; the outcome goes to
 * the REDIS_QA_RESULT hash of the GENERAL namespace, by object id.
 */
public class RedisQAUtil implements RedisConstants {

	private static final Logger LOGGER = Logger.getLogger(RedisQAUtil.class.getName());

	static final String REDIS_QA = "REDIS_QA";
	static final String CACHE_RESPONSE = "CACHE_RESPONSE";
	static final String QA_RESULT = "REDIS_QA_RESULT";

	public static void initRequest(ZDBRequest req) {
		if (Boolean.parseBoolean(ZDBGlobalSettings.get("redis.qa.enable", "false")) && "true".equalsIgnoreCase(req.getParam(REDIS_QA))) {
			req.setAttribute(REDIS_QA, Boolean.TRUE);
		}
	}

	public static boolean isRedisQAEnabled(ZDBRequest req) {
		return Boolean.TRUE.equals(req.getAttribute(REDIS_QA));
	}

	/** A request in QA mode is stored even when it would not be otherwise. */
	public static boolean isCacheable(ZDBRequest req) {
		return !isRedisQAEnabled(req);
	}

	public static boolean isOldBuildQAEnabled() {
		return Boolean.parseBoolean(ZDBGlobalSettings.get("redis.qa.oldbuild.enable", "false"));
	}

	/** Keeps the cached response on the request; it is what the request then writes. */
	public static void storeCachedResponseForQa(ZDBRequest req, JSONObject cacheObj) {
		Object resp = cacheObj.opt("RESPSTR");
		req.setAttribute(CACHE_RESPONSE, resp == null ? null : resp.toString());
	}

	/** Compares the response made afresh with the cached one and records the outcome. */
	public static void storeOriginalResponseForQa(ZDBRequest req, JSONObject respObj, Long objId) {
		Object cached = req.getAttribute(CACHE_RESPONSE);
		if (cached == null) {
			return;
		}
		try {
			boolean same = new JSONObject(cached.toString()).similar(respObj);
			RedisAPI.hset(GENERAL, QA_RESULT, String.valueOf(objId), same ? SUCCESS : FAILURE);
			if (!same) {
				LOGGER.log(Level.INFO, "Redis QA : cached response of {0} differs from the generated one", objId);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error in comparing the cached response of " + objId, e);
		}
	}
}
