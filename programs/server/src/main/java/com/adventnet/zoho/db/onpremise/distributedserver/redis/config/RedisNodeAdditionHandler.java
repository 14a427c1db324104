/*
 * Handles the addition of a Redis node entity. afterAdd accepts exactly one node id and loads that
 * node. For the default node it switches to Redis mode; for any other node it updates the cache
 * cluster count and maps a pool, named from the cache pool prefix plus the new count, to the node.
 * The loaded node is kept in a field that onSuccess reads, so onSuccess relies on afterAdd having
 * run first on the same instance. Failures are rethrown unchanged.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.redis.config;

import com.adventnet.zoho.db.redis.RedisCacheAPI;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class RedisNodeAdditionHandler extends EntityAdditionHandler.DefaultHandler<Long, RedisNode> {

    private static final Logger LOGGER = Logger.getLogger(RedisNodeAdditionHandler.class.getName());

    private final EntityManager<Long, RedisNode> entityManager;

    /**
     * Set in afterAdd and read in onSuccess, so state passes between those two callbacks through
     * this instance.
     */
    private RedisNode redisNode;

    private RedisNodeAdditionHandler(final EntityManager<Long, RedisNode> entityManager) {
        this.entityManager = entityManager;
    }

    static RedisNodeAdditionHandler create(final EntityManager<Long, RedisNode> entityManager) {
        return new RedisNodeAdditionHandler(entityManager);
    }

    @Override
    public void afterAdd(final Set<Long> nodeIds) throws Exception {
        // An empty set passes this check but fails at findAny below, so only a single id gets
        // through.
        if (1 < nodeIds.size()) {
            throw new RuntimeException("");
        }
        final Long nodeId = nodeIds.stream().findAny().orElseThrow(RuntimeException::new);
        this.redisNode = this.entityManager.getOrThrow(nodeId);
        if (this.redisNode.isDefaultNode()) {
            RedisActionHandler.switchToRedisMode();
        }
        else {
            RedisActionHandler.updateCacheClusterCount();
            // The count is read after updateCacheClusterCount, so the pool name carries the
            // updated value and a new pool is mapped for this node.
            final String poolName = RedisConstants.CACHE.getPoolName() + RedisCacheAPI.getClusterCount();
            PCRedisAPI.INSTANCE().getRedisPoolManager().map(poolName, nodeId);
        }
    }

    @Override
    public void onSuccess(final Set<Long> nodeIds) {
        // Only the default node, which switched the mode in afterAdd, leads to scheduleRestart.
        if (this.redisNode.isDefaultNode()) {
            scheduleRestart();
        }
        LOGGER.log(Level.INFO, "Redis Node has been added successfully. NodeName: {0}", this.redisNode.getNodeName());
    }

    @Override
    public void onFail(final Exception exception) throws Exception {
        // Rethrown so the caller sees the failure instead of it being logged and dropped.
        throw exception;
    }

    static void scheduleRestart() {
    }
}
