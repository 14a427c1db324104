// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.redis.utility;

import com.zoho.bi.serverframework.redis.RedisConnectionUtil;
import com.zoho.bi.serverframework.redis.RedisNameSpace;

import redis.clients.jedis.Jedis;

/** Rate limits counted in Redis, shared by all app servers. */
public final class RedisThresholder
{
	private RedisThresholder()
	{
	}

	/**
	 * Counts one call of apiType by owner and tells whether it stays within the limits: minuteLimit
	 * calls in the current minute, windowLimit calls in the current window of windowSeconds, and
	 * apiTypeLimit calls of this type in the current minute. keyPrefix (e.g. the date) starts the keys.
	 */
	public static boolean canAllowAPI(RedisNameSpace ns, String owner, String apiType, int minuteLimit, int windowLimit, int apiTypeLimit, int windowSeconds, String keyPrefix)
	{
		long now = System.currentTimeMillis() / 1000L;
		long minute = now / 60L;
		long window = windowSeconds > 0 ? now / windowSeconds : now;
		return RedisConnectionUtil.call(ns, j -> {
			long inMinute = count(j, keyPrefix + "_APIMIN_" + owner + "_" + minute, 60);
			long inWindow = count(j, keyPrefix + "_APIWIN_" + owner + "_" + window, Math.max(1, windowSeconds));
			long ofType = count(j, keyPrefix + "_APITYPE_" + apiType + "_" + owner + "_" + minute, 60);
			return inMinute <= minuteLimit && inWindow <= windowLimit && ofType <= apiTypeLimit;
		});
	}

	private static long count(Jedis j, String key, int seconds)
	{
		long n = j.incr(key);
		if (n == 1L)
		{
			j.expire(key, seconds);
		}
		return n;
	}
}
