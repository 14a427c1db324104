/*
 * Merges concurrent identical requests, identified by the request's CACHEKEY attribute, so that
 * one fetch runs and the others share its result. handleIfDuplicateAndGetResp first rethrows any
 * cached known error. It then keeps one DuplicateRequestHandler per cache key in a shared map.
 * That handler's ResponseProvider does the fetch, records known errors, removes the map entry when
 * done and gives each caller its own JSON copy. A Redis path also exists: it takes a lock key with
 * setnxex so that only the caller that set it fetches, while others poll a per-key
 * BroadcastMessage until a status arrives or the wait timeout passes. Timeouts, lock expiry and
 * the log flag are read from configuration on each call.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.duplicatereq;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.general.DRResponseFetcher;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.onprem.fw.duplicatereq.DuplicateRequestHandler;
import com.zoho.onprem.fw.duplicatereq.ResponseProvider;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.reports.util.OnPremiseUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DuplicateRequestProcessor {
	private static final Logger LOGGER = Logger.getLogger(DuplicateRequestProcessor.class.getName());
	/**
	 * Holds a handler only while a fetch for that key is in flight. getResponse removes it in its
	 * finally block, so the next request after completion starts a new fetch.
	 */
	private static final Map<String, DuplicateRequestHandler<ZDBRequest, JSONObject>> CACHE_KEY_VS_HANDLER = new ConcurrentHashMap<>();
	/**
	 * Per-key slot that waiting requests poll for a status. It is removed whenever waiting ends.
	 */
	private static final Map<String, BroadcastMessage> CACHE_KEY_VS_BC_MESSAGE = new ConcurrentHashMap<>();
	
	public static JSONObject handleIfDuplicateAndGetResp(DRResponseFetcher fetcher, ZDBRequest req, Long objId) throws Exception {
		String cacheKey = (String) req.getAttribute("CACHEKEY");
		// Handling is on unless the property is set to something other than true, and it needs a
		// non-empty cache key. Otherwise the response is fetched directly.
		if(Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration(DRConstants.DR_ENABLE_PROP_KEY, "true")) && cacheKey != null && !cacheKey.isEmpty()) 
		{
			// This runs before any handler is created, so a cached known error is thrown without
			// starting or joining a fetch.
			DRKnownErrorCacheUtility.validateAndThrowKnownErrorIfCached(cacheKey, objId, req);
			
			final long startTime = System.currentTimeMillis();
			// computeIfAbsent lets concurrent callers with the same key share one handler. The
			// wait timeout, log flag and timeout exception are fixed when that handler is created.
			DuplicateRequestHandler<ZDBRequest, JSONObject> handler = CACHE_KEY_VS_HANDLER.computeIfAbsent(cacheKey, k -> DuplicateRequestHandler.createInstance(new ResponseProvider<ZDBRequest, JSONObject>() {
				// Keeps the fetched JSON so that cloneResponse can copy it for each waiting
				// caller.
				private JSONObject response;
				@Override
				public JSONObject getResponse(ZDBRequest currentReq) throws Exception {
					try {
						response = fetcher.fetchResp();
						return cloneResponse(currentReq, response);
					} catch (Exception e) {
						/*
						 * Caches known errors for this cache key, so that repeated requests
						 * get the same error until the view is modified.
						 */
						DRKnownErrorCacheUtility.cacheErrorIfKnown(e, cacheKey, objId, req);
						// The exception is rethrown after it is recorded, so the fetching request
						// still fails. The finally block below still runs.
						throw e;
					} finally {
						//removes the handler once the response has been fetched
						CACHE_KEY_VS_HANDLER.remove(cacheKey);
					}
				}
				@Override
				public JSONObject cloneResponse(ZDBRequest currentReq, JSONObject origResp) {
					// The stored response takes precedence over the one passed in when it has been
					// set.
					origResp = (JSONObject) NullSafeExecutor.getOrDefault(response, origResp);
					// The log line is written only when the request has no _DB_TYPE_ attribute.
					// Elapsed time is measured from the start time of the request that created the
					// handler.
					NullSafeExecutor.executeIfNotPresent(currentReq.getAttribute("_DB_TYPE_"), () -> {
						long timeElapsed = System.currentTimeMillis() - startTime;
						OnPremiseUtil.printLog(currentReq, 
								"Request was handled by duplicate request handler", 
								"APP_LEVEL_LOCK", 
								"Duplicate_Request", 
								objId != null ? String.valueOf(objId) : null, 
								timeElapsed, true);
					});
					// Rebuilding from the string gives each caller an independent JSONObject
					// instead of one shared mutable instance.
					return new JSONObject(origResp.toString());
				}
				
				// No attributes are copied between the initial and the current request.
				@Override
				public void cloneAttributes(ZDBRequest initialReq, ZDBRequest currentReq) {
				}
			}, cacheKey, req, getWaitTimeout(), canPrintLog(), getTimeoutException()));
			// The handler decides whether this request runs the provider itself or waits for the
			// one already running.
			return handler.handleIfDuplicateAndGet(req, cacheKey);
		}
		return fetcher.fetchResp();
	}
	
	/**
	 * setnxex returns 1 only when this call created the lock key, storing this node's id under it
	 * with the configured expiry. The lock holder fetches and then deletes the key, and everyone
	 * else waits.
	 */
	private static JSONObject processAndGetResp(String cacheKey, DRResponseFetcher fetcher, ZDBRequest req, Long objId) throws Exception {
		long startTime = System.currentTimeMillis();
		long isAdded;
		try {
			long appId = PCAppDistribution.INSTANCE().getNodeId();
			isAdded = RedisAPI.setnxex(RedisConstants.GENERAL, redisLockKey(cacheKey), getExpiryTimeForLockKey(), String.valueOf(appId));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to add DuplicateRequest key in Redis", e);
			// If Redis cannot be reached, the request simply fetches on its own.
			return fetcher.fetchResp();
		}
		
		JSONObject resp;
		if(isAdded == 1) {
			try {
				resp = fetcher.fetchResp();
			} catch (Exception e) {
				throw e;
			} finally {
				// The lock is released whether the fetch succeeds or fails. A failed delete is
				// only logged, leaving the key to its expiry.
				try {
					RedisAPI.del(RedisConstants.GENERAL, redisLockKey(cacheKey));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Unable to delete DuplicateRequest key from Redis.", e);
				}
			}
		} else {
			// Waiting requests log their elapsed time under REDIS_LEVEL_LOCK.
			resp = waitAndGetResp(cacheKey, fetcher);
			OnPremiseUtil.printLog(req, 
					"Request was handled by duplicate request handler", 
					"REDIS_LEVEL_LOCK", 
					"Duplicate_Request", 
					objId != null ? String.valueOf(objId) : null, 
					System.currentTimeMillis() - startTime, true);
		}
		return resp;
	}
	
	/**
	 * Polls the shared BroadcastMessage, calling sleepFor(500) between checks. With the default
	 * 300-second timeout, it throws once more than 300000 ms have passed since it started.
	 */
	private static JSONObject waitAndGetResp(String cacheKey, DRResponseFetcher fetcher) throws Exception {
		final long startTime = System.currentTimeMillis();
		BroadcastMessage bcMsg = CACHE_KEY_VS_BC_MESSAGE.computeIfAbsent(cacheKey, k -> new BroadcastMessage());
		try {
			while(true) {
				// Once Redis is no longer usable, polling stops and the response is fetched
				// locally.
				if(!ZDBGeneralUtil.canUseRedisForOP()) {
					return fetcher.fetchResp();
				}
				// A null status means no broadcast has arrived yet.
				if(bcMsg.status != null) {
					switch(bcMsg.status) {
						case DRConstants.BC_STATUS_SUCCESS: 
							// A success payload is decrypted first and then decompressed into the
							// JSON text.
							String compressedData = EARUtil.decrypt(bcMsg.encryptedMsg);
							return new JSONObject(APIFactoryProvider.getZRGeneralUtil().deCompress(compressedData));
						case DRConstants.BC_STATUS_FAILED:
							throw bcMsg.exception;
						case DRConstants.BC_STATUS_SERVER_FAILURE: 
							throw getTimeoutException();
						case DRConstants.BC_STATS_SWITCHED_TO_APP_MODE:
							return fetcher.fetchResp();
					}
				}
				ZDBGeneralUtil.sleepFor(500);
				if(TimeUnit.SECONDS.toMillis(getWaitTimeout()) < (System.currentTimeMillis() - startTime)) {
	 				throw getTimeoutException();
				}
			}
		} finally {
			// The slot is removed on every exit, including a return, an exception or a timeout.
			CACHE_KEY_VS_BC_MESSAGE.remove(cacheKey);
		}
	}

	/**
	 * For example, cache key "abc" becomes "DUPLICATE_REQUEST_HANDLER:LOCK_KEY:abc".
	 */
	public static String redisLockKey(String cacheKey) {
		return DRConstants.DR_REDIS_LOCK_KEY_PREFIX + cacheKey;
	}
	
	private static int getExpiryTimeForLockKey() {
		// Defaults to 600. A non-integer property value makes parseInt throw.
		return Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration(DRConstants.DR_LOCK_KEY_EXPIRY_PROP_KEY, "600"));
	}

	public static int getWaitTimeout() {
		// Value in seconds, defaulting to 300.
		return Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration(DRConstants.DR_WAIT_TIMEOUT_PROP_KEY, "300"));
	}

	public static boolean canPrintLog() {
		return Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration(DRConstants.DR_CAN_PRINT_LOG_PROP_KEY, "false"));
	}
	
	/**
	 * Builds a new exception on each call, so callers never share one instance.
	 */
	public static ZDBException getTimeoutException() {
		return new ZDBException(ZDBCommonErrorCodes.DUPLICATE_REQ_WAIT_TIMEOUT_ERR, null,
				new Exception("Processing time exceeds the allowed time limit"), new Object[0]);
	}
	
	/**
	 * All three fields are filled together by whatever delivers the broadcast. The status selects
	 * which of the other two applies.
	 */
	public static class BroadcastMessage{
		private String status;
		private Exception exception;
		private String encryptedMsg;
	}
}
