/*
 * Runs after a Redis node is stored. A default node switches the server into Redis mode, and its
 * success triggers a restart 10 seconds later. Any other node updates the cluster count and is
 * mapped as the next numbered cache pool. afterAdd sets the node that onSuccess then reads, so one
 * instance serves exactly one addition, in that order.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.redis.config;

import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.redis.RedisCacheAPI;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.util.WrapperUtils;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class RedisNodeAdditionHandler extends EntityAdditionHandler.DefaultHandler<Long, RedisNode>
{
    private static final Logger LOGGER = Logger.getLogger(RedisNodeAdditionHandler.class.getName());

    private final EntityManager<Long, RedisNode> entityManager;
    /**
     * Set in afterAdd and read in onSuccess, so onSuccess must not run before afterAdd.
     */
    private RedisNode redisNode;

    private RedisNodeAdditionHandler(EntityManager<Long, RedisNode> entityManager)
    {
        this.entityManager = entityManager;
    }

    static RedisNodeAdditionHandler create(EntityManager<Long, RedisNode> entityManager)
    {
        return new RedisNodeAdditionHandler(entityManager);
    }

    @Override
    public void afterAdd(Set<Long> nodeIds) throws Exception
    {
        // Only one node may be added per call. An empty set also fails, through orElseThrow below.
        if (1 < nodeIds.size())
        {
            throw new RuntimeException("");
        }
        Long nodeId = nodeIds.stream().findAny().orElseThrow(RuntimeException::new);
        redisNode = entityManager.getOrThrow(nodeId);

        if(redisNode.isDefaultNode())
        {
            RedisActionHandler.switchToRedisMode();
        }
        else
        {
            RedisActionHandler.updateCacheClusterCount();
            // The pool number is the cluster count read right after the sync. So with three
            // enabled nodes, the new node maps to the cache pool ending in 3.
            String poolName = RedisConstants.CACHE.getPoolName() + RedisCacheAPI.getClusterCount();
            PCRedisAPI.INSTANCE().getRedisPoolManager().map(poolName, nodeId);
        }
    }

    @Override
    public void onSuccess(Set<Long> nodeIds)
    {
        if (redisNode.isDefaultNode())
        {
            scheduleRestart();
        }
        LOGGER.log(Level.INFO,"Redis Node has been added successfully. NodeName: {0}",redisNode.getNodeName());
    }

    @Override
    public void onFail(Exception exception) throws Exception
    {
      // Rethrows unchanged so the caller sees the original failure.
      throw exception;
    }

    /**
     * The restart runs on the in-memory executor 10 seconds later, not on the calling thread.
     */
    static void scheduleRestart()
    {
        APIFactoryProvider.getZrInMemoryTaskExecutor().schedule(
                () -> WrapperUtils.restart("Redis default node has been added. Restarting the server to apply changes."),
                10, TimeUnit.SECONDS);
    }
}
