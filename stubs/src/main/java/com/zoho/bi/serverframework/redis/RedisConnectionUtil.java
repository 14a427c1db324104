// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.redis;

import com.zoho.bi.serverframework.config.SFWConfiguration;
import com.zoho.bi.serverframework.config.SFWProps;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connections to Redis. They come from the handler that sfwconfig.json names, else from plain
 * Jedis pools; a pool is at the host that the property zdb.redis.category.POOLKEY gives (else
 * sfw.redis.host, else 127.0.0.1) and the port of its configuration (else sfw.redis.port, else 6379).
 */
public final class RedisConnectionUtil
{
	private static final Logger LOGGER = Logger.getLogger(RedisConnectionUtil.class.getName());
	private static volatile RedisConnectionHandler handler = new PoolHandler();

	private RedisConnectionUtil()
	{
	}

	/** Plain Jedis pools by name; a pool not yet set up is made at the default host when first used. */
	private static final class PoolHandler implements RedisConnectionHandler
	{
		private final Map<String, JedisPool> pools = new ConcurrentHashMap<>();

		@Override
		public void initialize(String clusterIp, String poolName, int maxConnections, int maxTimeout, int dbNumber)
		{
			JedisPoolConfig config = new JedisPoolConfig();
			config.setMaxTotal(maxConnections > 0 ? maxConnections : 50);
			int port = Integer.parseInt(SFWProps.getProperty("sfw.redis.port", "6379"));
			for (String key : SFWConfiguration.RedisConfig.getPools().keySet())
			{
				JSONObject pool = SFWConfiguration.RedisConfig.getPools().getJSONObject(key);
				if (poolName.equals(pool.optString("PoolName")))
				{
					port = pool.optInt("Port", port);
				}
			}
			JedisPool old = pools.put(poolName, new JedisPool(config, clusterIp, port, maxTimeout > 0 ? maxTimeout : 2000));
			if (old != null)
			{
				old.close();
			}
		}

		@Override
		public Jedis getRedisConnection(String poolName, int shard)
		{
			JedisPool pool = pools.get(poolName);
			if (pool == null)
			{
				initialize(SFWProps.getProperty("sfw.redis.host", "127.0.0.1"), poolName, 50, 2000, 0);
				pool = pools.get(poolName);
			}
			return pool.getResource();
		}

		@Override
		public void returnRedis(Jedis redisConnection)
		{
			redisConnection.close();
		}

		@Override
		public void closeConnectionPool(String poolName)
		{
			JedisPool pool = pools.remove(poolName);
			if (pool != null)
			{
				pool.close();
			}
		}
	}

	/** Sets up the configured pools and runs the post-init tasks, when the server uses Redis. */
	public static void initializePools() throws Exception
	{
		String handlerClass = SFWConfiguration.RedisConfig.getConnectionHandler();
		if (handlerClass != null)
		{
			handler = (RedisConnectionHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
		}
		if (!RedisUtil.canUseRedis())
		{
			return;
		}
		JSONObject pools = SFWConfiguration.RedisConfig.getPools();
		for (String key : pools.keySet())
		{
			JSONObject pool = pools.getJSONObject(key);
			String host = SFWProps.getProperty("zdb.redis.category." + key, SFWProps.getProperty("sfw.redis.host", "127.0.0.1"));
			handler.initialize(host, pool.optString("PoolName", key), pool.optInt("MaxSize", 50), pool.optInt("ConnectionTimeout", 2000), pool.optInt("DBNumber", 0));
		}
		for (Object task : SFWConfiguration.RedisConfig.getPostInitPoolTasks())
		{
			((RedisPostInitPoolTask) Class.forName(task.toString()).getDeclaredConstructor().newInstance()).execute();
		}
	}

	public static Jedis getConnection(RedisNameSpace nameSpace) throws Exception
	{
		Jedis jedis = handler.getRedisConnection(nameSpace.getPoolName(), 0);
		if (jedis.getDB() != nameSpace.getDBNumber())
		{
			jedis.select(nameSpace.getDBNumber());
		}
		return jedis;
	}

	public static void returnConnection(Jedis jedis)
	{
		if (jedis == null)
		{
			return;
		}
		try
		{
			handler.returnRedis(jedis);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Could not return a Redis connection", e);
		}
	}

	public static boolean pingRedis(RedisNameSpace nameSpace)
	{
		try
		{
			return "PONG".equalsIgnoreCase(call(nameSpace, Jedis::ping));
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	/** Runs the command on a connection of the namespace; a failure comes out unchecked. */
	public static <T> T call(RedisNameSpace nameSpace, Function<Jedis, T> command)
	{
		Jedis jedis = null;
		try
		{
			jedis = getConnection(nameSpace);
			return command.apply(jedis);
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Redis command failed on " + nameSpace, e);
		}
		finally
		{
			returnConnection(jedis);
		}
	}
}
