// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.redis.cp;

import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/** Jedis connection pools by pool name, each to the node its pool is mapped to (else the default node). */
public class RedisConnectionPoolManager {

    private final PCRedisAPI api;
    private final Map<String, JedisPool> pools = new ConcurrentHashMap<>();

    public RedisConnectionPoolManager(PCRedisAPI api) {
        this.api = api;
    }

    /** Creates the named pool (maxTimeout in milliseconds), replacing one of the same name. */
    public void initialize(String poolName, int maxConnections, int maxTimeout, int dbNumber) throws Exception {
        Long nodeId = api.getRedisPoolManager().getNodeId(poolName);
        RedisNode node = nodeId == null ? api.getDefaultNodeOrElseThrow() : api.getRedisNodeService().getNodeConfigManager().getOrThrow(nodeId);
        NodeConnectionDetails conn = node.getNodeConnDetails();
        String password = conn != null && conn.getNodeCredential() != null ? conn.getNodeCredential().getPassword() : null;
        int port = conn != null && conn.getPort() != null ? conn.getPort() : 6379;
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(maxConnections);
        JedisPool pool = new JedisPool(config, node.getHost(), port, maxTimeout, password == null || password.isEmpty() ? null : password, dbNumber);
        JedisPool old = pools.put(poolName, pool);
        if (old != null) {
            old.close();
        }
    }

    public Jedis getJedisConnection(String poolName) {
        JedisPool pool = pools.get(poolName);
        if (pool == null) {
            throw new IllegalStateException("No Redis pool named " + poolName);
        }
        return pool.getResource();
    }

    /** Gives the connection back to its pool. */
    public void returnConnectionToPool(Jedis connection) {
        if (connection != null) {
            connection.close();
        }
    }

    public void closeConnectionPool(String poolName) {
        JedisPool pool = pools.remove(poolName);
        if (pool != null) {
            pool.close();
        }
    }
}
