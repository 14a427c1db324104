// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.redis.sync;

import com.zoho.bi.serverframework.redis.RedisConnectionUtil;
import com.zoho.bi.serverframework.redis.RedisNameSpace;

import redis.clients.jedis.params.SetParams;

import java.util.UUID;

/** Locks shared by all app servers, held as Redis keys that expire. */
public final class RedisSyncUtil
{
	private static final int DEFAULT_LOCK_SECONDS = 300;

	private RedisSyncUtil()
	{
	}

	/**
	 * Runs the task when the lock is free, holding it meanwhile (for lockSeconds at most) and freeing
	 * it afterwards. Gives false, without running the task, when another holds the lock; else what
	 * the task gives.
	 */
	public static boolean threadLevelLock(RedisNameSpace ns, RedisLockTask task, Object callBackData, String lockName, int lockSeconds) throws Exception
	{
		String owner = UUID.randomUUID().toString();
		if (!acquire(ns, lockName, owner, lockSeconds))
		{
			return false;
		}
		try
		{
			return task.executeCode(callBackData);
		}
		finally
		{
			RedisConnectionUtil.call(ns, j -> owner.equals(j.get(lockName)) ? j.del(lockName) : 0L);
		}
	}

	public static boolean threadLevelLock(RedisNameSpace ns, RedisLockTask task, Object callBackData, String lockName) throws Exception
	{
		return threadLevelLock(ns, task, callBackData, lockName, DEFAULT_LOCK_SECONDS);
	}

	/**
	 * A lock held by an app server (value names it) for seconds; the holder keeps it by asking again
	 * before it expires. True when value holds it now.
	 */
	public static boolean appLevelLock(RedisNameSpace ns, String lockName, String value, int seconds)
	{
		return RedisConnectionUtil.call(ns, j -> {
			if (acquire(ns, lockName, value, seconds))
			{
				return true;
			}
			if (value.equals(j.get(lockName)))
			{
				j.expire(lockName, seconds);
				return true;
			}
			return false;
		});
	}

	public static void releaseLock(RedisNameSpace ns, String lockName)
	{
		RedisConnectionUtil.call(ns, j -> j.del(lockName));
	}

	private static boolean acquire(RedisNameSpace ns, String lockName, String owner, int seconds)
	{
		return "OK".equals(RedisConnectionUtil.call(ns, j -> j.set(lockName, owner, SetParams.setParams().nx().ex(seconds))));
	}
}
