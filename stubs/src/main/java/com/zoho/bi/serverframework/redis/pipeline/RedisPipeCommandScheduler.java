// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.redis.pipeline;

import com.zoho.bi.serverframework.redis.RedisConnectionUtil;
import com.zoho.bi.serverframework.redis.RedisNameSpace;

import redis.clients.jedis.Pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Sends the queued RedisPipeAPI writes every second, one pipeline per namespace. */
public final class RedisPipeCommandScheduler
{
	private static final Logger LOGGER = Logger.getLogger(RedisPipeCommandScheduler.class.getName());
	private static final Map<RedisNameSpace, List<Consumer<Pipeline>>> QUEUE = new LinkedHashMap<>();
	private static ScheduledExecutorService executor;

	private RedisPipeCommandScheduler()
	{
	}

	public static synchronized void startScheduler()
	{
		if (executor == null)
		{
			executor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "RedisPipeCommandScheduler");
				t.setDaemon(true);
				return t;
			});
			executor.scheduleWithFixedDelay(RedisPipeCommandScheduler::flush, 1L, 1L, TimeUnit.SECONDS);
		}
	}

	/** Queues the command; false when the scheduler does not run. */
	static synchronized boolean queue(RedisNameSpace ns, Consumer<Pipeline> command)
	{
		if (executor == null)
		{
			return false;
		}
		QUEUE.computeIfAbsent(ns, k -> new ArrayList<>()).add(command);
		return true;
	}

	private static void flush()
	{
		Map<RedisNameSpace, List<Consumer<Pipeline>>> batch;
		synchronized (RedisPipeCommandScheduler.class)
		{
			batch = new LinkedHashMap<>(QUEUE);
			QUEUE.clear();
		}
		batch.forEach((ns, commands) -> {
			try
			{
				RedisConnectionUtil.call(ns, j -> {
					Pipeline p = j.pipelined();
					commands.forEach(c -> c.accept(p));
					p.sync();
					return null;
				});
			}
			catch (RuntimeException e)
			{
				LOGGER.log(Level.WARNING, "Could not send " + commands.size() + " queued Redis commands", e);
			}
		});
	}
}
