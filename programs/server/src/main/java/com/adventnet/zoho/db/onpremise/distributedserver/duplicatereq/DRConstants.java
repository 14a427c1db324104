/*
 * Gathers the configuration property keys, broadcast channel and JSON field names, broadcast
 * status values and Redis key names that the duplicate request handling code shares.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.duplicatereq;

public interface DRConstants {
	public static final String CHANNEL_MAX_SIZE_PROP_KEY = "zrop.duplicate.request.broadcast.channel.size";
	
	public static final String DR_ENABLE_PROP_KEY = "zrop.duplicate.req.handler.enable";
	public static final String DR_ENABLE_FOR_MA_MODE_PROP_KEY = "zrop.duplicate.req.handler.enable.for.multiappmode";
	/**
	 * Read as seconds: the processor defaults it to 300 and converts it to milliseconds when it
	 * checks how long a waiting request has polled.
	 */
	public static final String DR_WAIT_TIMEOUT_PROP_KEY = "zrop.duplicate.req.wait.timeout.in.secs";
	/**
	 * Passed as the expiry argument to setnxex when the Redis lock key is created. The processor
	 * defaults it to 600.
	 */
	public static final String DR_LOCK_KEY_EXPIRY_PROP_KEY = "zrop.duplicate.req.lock.key.expiry.time";
	public static final String DR_CAN_PRINT_LOG_PROP_KEY = "zrop.can.print.duplicate.req.handler.log";

	public static final String DR_KNOWN_ERROR_EXPIRY_TIME_PROP_KEY = "zrop.duplicate.req.known.error.expiry.time";
	public static final String DR_CACHE_CLEANER_INITIAL_DELAY_PROP_KEY = "zrop.duplicate.req.cache.cleaner.initial.delay.in.minutes";
	public static final String DR_CACHE_CLEANER_DELAY_PROP_KEY = "zrop.duplicate.req.cache.cleaner.delay.in.minutes";
	
	public static final String BC_CHANNEL_NAME = "DUPLICATE_REQUEST_HANDLER";
	public static final String BC_JSON_KEY_STATUS = "STATUS";
	public static final String BC_JSON_KEY_CACHE_KEY = "CACHE_KEY";
	public static final String BC_JSON_KEY_RESPONSE = "RESPONSE";
	public static final String BC_JSON_KEY_EXCEPTION = "EXCEPTION";
	public static final String BC_JSON_KEY_EXCEPTION_CLASS_NAME = "EXCEPTION_CLASS_NAME";
	
	/**
	 * These four values select the branch in the wait loop. SUCCESS decrypts and decompresses the
	 * payload, FAILED rethrows the carried exception, SERVER_FAILURE throws the timeout error, and
	 * SWITCHED_TO_APP_MODE fetches the response locally.
	 */
	public static final String BC_STATUS_SUCCESS = "SUCCESS";
	public static final String BC_STATUS_FAILED = "FAILED";
	public static final String BC_STATUS_SERVER_FAILURE = "SERVER_FAILURE";
	public static final String BC_STATS_SWITCHED_TO_APP_MODE = "SWITCHED_TO_APP_MODE";

	/**
	 * The request cache key is appended to this prefix to form the per-request lock key.
	 */
	public static final String DR_REDIS_LOCK_KEY_PREFIX = "DUPLICATE_REQUEST_HANDLER:LOCK_KEY:";
	public static final String DR_REDIS_KNOWN_ERROR_MAP_KEY = "DUPLICATE_REQUEST_HANDLER_KNOWN_ERROR_MAP";
}
