// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.redis.command;

import com.zoho.bi.serverframework.redis.RedisConnectionUtil;
import com.zoho.bi.serverframework.redis.RedisNameSpace;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.params.SetParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Redis commands on a namespace's pool and database; each takes a connection and hands it back. */
public class RedisAPI
{
	protected RedisAPI()
	{
	}

	private static <T> T call(RedisNameSpace ns, Function<Jedis, T> command)
	{
		return RedisConnectionUtil.call(ns, command);
	}

	public static String get(RedisNameSpace ns, String key)
	{
		return call(ns, j -> j.get(key));
	}

	public static String set(RedisNameSpace ns, String key, String value)
	{
		return call(ns, j -> j.set(key, value));
	}

	public static String setExpire(RedisNameSpace ns, String key, String value, int seconds)
	{
		return call(ns, j -> j.setex(key, seconds, value));
	}

	/** Sets the key only when it is absent, to expire after seconds; 1 when it was set, else 0. */
	public static long setnxex(RedisNameSpace ns, String key, int seconds, String value)
	{
		return "OK".equals(call(ns, j -> j.set(key, value, SetParams.setParams().nx().ex(seconds)))) ? 1 : 0;
	}

	public static Long expire(RedisNameSpace ns, String key, int seconds)
	{
		return call(ns, j -> j.expire(key, seconds));
	}

	public static Boolean exists(RedisNameSpace ns, String key)
	{
		return call(ns, j -> j.exists(key));
	}

	public static Long del(RedisNameSpace ns, String... keys)
	{
		return keys.length == 0 ? 0L : call(ns, j -> j.del(keys));
	}

	public static Long del(RedisNameSpace ns, Set<String> keys)
	{
		return del(ns, keys.toArray(new String[0]));
	}

	public static Long incr(RedisNameSpace ns, String key)
	{
		return call(ns, j -> j.incr(key));
	}

	public static Set<String> keys(RedisNameSpace ns, String pattern)
	{
		return call(ns, j -> j.keys(pattern));
	}

	private static List<String> scan(Jedis j, String pattern)
	{
		List<String> keys = new ArrayList<>();
		ScanParams params = new ScanParams().match(pattern).count(500);
		String cursor = ScanParams.SCAN_POINTER_START;
		do
		{
			ScanResult<String> result = j.scan(cursor, params);
			keys.addAll(result.getResult());
			cursor = result.getCursor();
		}
		while (!ScanParams.SCAN_POINTER_START.equals(cursor));
		return keys;
	}

	/** Deletes every key that matches the pattern; gives how many were deleted. */
	public static Long deleteByPattern(RedisNameSpace ns, String pattern)
	{
		return call(ns, j -> {
			List<String> keys = scan(j, pattern);
			return keys.isEmpty() ? 0L : j.del(keys.toArray(new String[0]));
		});
	}

	/** How many keys match the pattern, as text. */
	public static String patternCount(RedisNameSpace ns, String pattern)
	{
		Integer count = call(ns, j -> scan(j, pattern).size());
		return count.toString();
	}

	/** The string values of the keys that match, as stored (compressed ones stay compressed). */
	public static Map<String, String> getValuesByPattern(RedisNameSpace ns, String pattern, boolean isCompressed)
	{
		return call(ns, j -> {
			Map<String, String> values = new HashMap<>();
			for (String key : scan(j, pattern))
			{
				if ("string".equals(j.type(key)))
				{
					values.put(key, j.get(key));
				}
			}
			return values;
		});
	}

	public static String info(RedisNameSpace ns, String section)
	{
		return call(ns, j -> j.info(section));
	}

	/** The server's clock in microseconds. */
	public static long currentTimeInMicroSeconds(RedisNameSpace ns)
	{
		List<String> time = call(ns, Jedis::time);
		return Long.parseLong(time.get(0)) * 1000000L + Long.parseLong(time.get(1));
	}

	public static Long hset(RedisNameSpace ns, String key, String field, String value)
	{
		return call(ns, j -> j.hset(key, field, value));
	}

	public static String hget(RedisNameSpace ns, String key, String field)
	{
		return call(ns, j -> j.hget(key, field));
	}

	public static String hmset(RedisNameSpace ns, String key, Map<String, String> values)
	{
		return values.isEmpty() ? "OK" : call(ns, j -> j.hmset(key, values));
	}

	public static List<String> hmget(RedisNameSpace ns, String key, String[] fields)
	{
		return call(ns, j -> j.hmget(key, fields));
	}

	public static Map<String, String> hgetAll(RedisNameSpace ns, String key)
	{
		return call(ns, j -> j.hgetAll(key));
	}

	public static Set<String> hkeys(RedisNameSpace ns, String key)
	{
		return call(ns, j -> j.hkeys(key));
	}

	public static List<String> hvals(RedisNameSpace ns, String key)
	{
		return call(ns, j -> j.hvals(key));
	}

	public static Boolean hexists(RedisNameSpace ns, String key, String field)
	{
		return call(ns, j -> j.hexists(key, field));
	}

	public static Long hlen(RedisNameSpace ns, String key)
	{
		return call(ns, j -> j.hlen(key));
	}

	public static Long hdel(RedisNameSpace ns, String key, String... fields)
	{
		return fields.length == 0 ? 0L : call(ns, j -> j.hdel(key, fields));
	}

	/** Deletes the hash's fields that match the pattern; gives how many were deleted. */
	public static Long hdelByPattern(RedisNameSpace ns, String key, String pattern)
	{
		return call(ns, j -> {
			List<String> fields = new ArrayList<>();
			ScanParams params = new ScanParams().match(pattern).count(1000);
			String cursor = ScanParams.SCAN_POINTER_START;
			do
			{
				ScanResult<Map.Entry<String, String>> result = j.hscan(key, cursor, params);
				result.getResult().forEach(e -> fields.add(e.getKey()));
				cursor = result.getCursor();
			}
			while (!ScanParams.SCAN_POINTER_START.equals(cursor));
			return fields.isEmpty() ? 0L : j.hdel(key, fields.toArray(new String[0]));
		});
	}

	public static Long hincrBy(RedisNameSpace ns, String key, String field, long value)
	{
		return call(ns, j -> j.hincrBy(key, field, value));
	}

	public static Long sadd(RedisNameSpace ns, String key, String... members)
	{
		return members.length == 0 ? 0L : call(ns, j -> j.sadd(key, members));
	}

	public static Long sadd(RedisNameSpace ns, String key, Set<String> members)
	{
		return sadd(ns, key, members.toArray(new String[0]));
	}

	public static Long srem(RedisNameSpace ns, String key, String... members)
	{
		return members.length == 0 ? 0L : call(ns, j -> j.srem(key, members));
	}

	public static Long srem(RedisNameSpace ns, String key, Set<String> members)
	{
		return srem(ns, key, members.toArray(new String[0]));
	}

	public static Set<String> smembers(RedisNameSpace ns, String key)
	{
		return call(ns, j -> j.smembers(key));
	}

	public static Boolean sismember(RedisNameSpace ns, String key, String member)
	{
		return call(ns, j -> j.sismember(key, member));
	}

	public static Long scard(RedisNameSpace ns, String key)
	{
		return call(ns, j -> j.scard(key));
	}

	public static Long zadd(RedisNameSpace ns, String key, String member, double score)
	{
		return call(ns, j -> j.zadd(key, score, member));
	}

	public static Long zadd(RedisNameSpace ns, String key, Map<String, Double> members)
	{
		return members.isEmpty() ? 0L : call(ns, j -> j.zadd(key, members));
	}

	public static Long zrem(RedisNameSpace ns, String key, String... members)
	{
		return members.length == 0 ? 0L : call(ns, j -> j.zrem(key, members));
	}

	public static Double zscore(RedisNameSpace ns, String key, String member)
	{
		return call(ns, j -> j.zscore(key, member));
	}

	public static Double zincrBy(RedisNameSpace ns, String key, double increment, String member)
	{
		return call(ns, j -> j.zincrby(key, increment, member));
	}

	public static Set<String> zrange(RedisNameSpace ns, String key, long start, long end)
	{
		return call(ns, j -> j.zrange(key, start, end));
	}

	public static Set<String> zrevrange(RedisNameSpace ns, String key, long start, long end)
	{
		return call(ns, j -> j.zrevrange(key, start, end));
	}

	public static Map<String, Double> zrangeWithScores(RedisNameSpace ns, String key, long start, long end)
	{
		return toMap(call(ns, j -> j.zrangeWithScores(key, start, end)));
	}

	public static Set<String> zrangeByScore(RedisNameSpace ns, String key, double min, double max)
	{
		return call(ns, j -> j.zrangeByScore(key, min, max));
	}

	public static Set<String> zrangeByScore(RedisNameSpace ns, String key, double min, double max, int offset, int count)
	{
		return call(ns, j -> j.zrangeByScore(key, min, max, offset, count));
	}

	public static Map<String, Double> zrangeByScoreWithScores(RedisNameSpace ns, String key, double min, double max)
	{
		return toMap(call(ns, j -> j.zrangeByScoreWithScores(key, min, max)));
	}

	public static Map<String, Double> zrangeByScoreWithScores(RedisNameSpace ns, String key, double min, double max, int offset, int count)
	{
		return toMap(call(ns, j -> j.zrangeByScoreWithScores(key, min, max, offset, count)));
	}

	private static Map<String, Double> toMap(Set<Tuple> tuples)
	{
		Map<String, Double> map = new LinkedHashMap<>();
		for (Tuple t : tuples)
		{
			map.put(t.getElement(), t.getScore());
		}
		return map;
	}

	public static Long zremrangeByScore(RedisNameSpace ns, String key, double min, double max)
	{
		return call(ns, j -> j.zremrangeByScore(key, min, max));
	}

	/** Stores in destination the intersection of the sorted sets. */
	public static Long zinterStore(RedisNameSpace ns, String destination, String[] sources)
	{
		return call(ns, j -> j.zinterstore(destination, sources));
	}

	public static Long lpush(RedisNameSpace ns, String key, String value)
	{
		return call(ns, j -> j.lpush(key, value));
	}

	public static String rpop(RedisNameSpace ns, String key)
	{
		return call(ns, j -> j.rpop(key));
	}

	public static Long llen(RedisNameSpace ns, String key)
	{
		return call(ns, j -> j.llen(key));
	}

	public static List<String> lrange(RedisNameSpace ns, String key, long start, long end)
	{
		return call(ns, j -> j.lrange(key, start, end));
	}

	public static Boolean setbit(RedisNameSpace ns, String key, long offset, boolean value)
	{
		return call(ns, j -> j.setbit(key, offset, value));
	}

	public static Long bitcount(RedisNameSpace ns, String key, long start, long end)
	{
		return call(ns, j -> j.bitcount(key, start, end));
	}
}
