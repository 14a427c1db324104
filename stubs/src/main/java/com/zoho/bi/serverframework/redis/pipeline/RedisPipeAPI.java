// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.redis.pipeline;

import com.zoho.bi.serverframework.redis.RedisConnectionUtil;
import com.zoho.bi.serverframework.redis.RedisNameSpace;

import redis.clients.jedis.Pipeline;

import java.util.function.Consumer;

/**
 * Redis writes that need no answer. Once RedisPipeCommandScheduler runs they are queued and sent in
 * pipelines; before that they are sent at once.
 */
public final class RedisPipeAPI
{
	private RedisPipeAPI()
	{
	}

	private static void send(RedisNameSpace ns, Consumer<Pipeline> command)
	{
		if (!RedisPipeCommandScheduler.queue(ns, command))
		{
			RedisConnectionUtil.call(ns, j -> {
				Pipeline p = j.pipelined();
				command.accept(p);
				p.sync();
				return null;
			});
		}
	}

	public static void zadd(RedisNameSpace ns, String key, String member, double score)
	{
		send(ns, p -> p.zadd(key, score, member));
	}

	public static void sadd(RedisNameSpace ns, String key, String member)
	{
		send(ns, p -> p.sadd(key, member));
	}

	public static void hset(RedisNameSpace ns, String key, String field, String value)
	{
		send(ns, p -> p.hset(key, field, value));
	}

	public static void lpush(RedisNameSpace ns, String key, String value)
	{
		send(ns, p -> p.lpush(key, value));
	}
}
