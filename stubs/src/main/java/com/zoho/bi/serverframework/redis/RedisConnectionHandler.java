// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.redis;

import redis.clients.jedis.Jedis;

/** Gives Redis connections from named pools. */
public interface RedisConnectionHandler
{
	void initialize(String clusterIp, String poolName, int maxConnections, int maxTimeout, int dbNumber) throws Exception;

	Jedis getRedisConnection(String poolName, int shard) throws Exception;

	void returnRedis(Jedis redisConnection) throws Exception;

	void closeConnectionPool(String poolName);
}
