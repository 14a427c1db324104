/*
 * Adapts the server framework's Redis connection-handler interface to the platform's
 * RedisConnectionPoolManager, which is looked up from PCRedisAPI on every call. A pool must be set
 * up through initialize before getRedisConnection can borrow from it. Each borrowed connection
 * goes back through returnRedis, and closeConnectionPool shuts a named pool down.
 */
package com.adventnet.zoho.db.onpremise.server.cache;

import com.zoho.bi.serverframework.config.SFWConfiguration;
import com.zoho.bi.serverframework.redis.RedisConnectionHandler;
import com.zoho.bi.serverframework.redis.RedisUtil;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.cp.RedisConnectionPoolManager;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class ZROnPremiseCacheImpl implements RedisConnectionHandler {

	private static final String POOL_MAX_SIZE = "MaxSize";
	private static final String POOL_CONNECTION_TIMEOUT = "ConnectionTimeout";
	
    @Override
    public Jedis getRedisConnection(String poolName, int shard) throws Exception {
        return getRedisCPManager().getJedisConnection(poolName);
    }

    @Override
    public void initialize(String clusterIp, String poolName, int maxConnections, int maxTimeout, int dbNumber) throws Exception {
        if (RedisUtil.canUseRedis()) {
            JSONObject pools = SFWConfiguration.RedisConfig.getPools();

            for(String poolKey : pools.keySet()) {
                JSONObject pool = pools.getJSONObject(poolKey);
                // If several configured pools carry the same PoolName, the one iterated last
                // decides the values.
                if (pool.get("PoolName").equals(poolName)) {
                    int maxConnectionFromConfig = pool.optInt(POOL_MAX_SIZE);
                    int maxTimeoutFromConfig = pool.optInt(POOL_CONNECTION_TIMEOUT);
                    
                    maxConnections = maxConnectionFromConfig == 0 ? maxConnections : maxConnectionFromConfig;
                    maxTimeout = maxTimeoutFromConfig == 0 ? maxTimeout : maxTimeoutFromConfig;
                }
            }

            getRedisCPManager().initialize(poolName, maxConnections, maxTimeout, dbNumber);
        }
    }

    @Override
    public void closeConnectionPool(String poolName) {
        getRedisCPManager().closeConnectionPool(poolName);
    }
    
    @Override
    public void returnRedis(Jedis redisConnection) throws Exception {
        getRedisCPManager().returnConnectionToPool(redisConnection);
    }
    
    private RedisConnectionPoolManager getRedisCPManager() {
        return PCRedisAPI.INSTANCE().getRedisConnectionPoolManager();
    }

}
