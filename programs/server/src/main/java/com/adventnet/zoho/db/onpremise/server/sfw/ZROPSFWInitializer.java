/*
 * Resolves property keys that start with "zdb.redis.category" to a Redis host and passes every
 * other key to the parent initializer. When Redis is usable, a key with no node mapping is bound
 * to the default node on first lookup, so later lookups find that node.
 */
package com.adventnet.zoho.db.onpremise.server.sfw;

import com.zoho.bi.serverframework.redis.RedisUtil;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.reports.framework.sfw.SFWInitializerImpl;

import java.util.Objects;

public class ZROPSFWInitializer extends SFWInitializerImpl
{
    @Override
    public String getProperty(String key)
    {
        if (key.startsWith("zdb.redis.category"))
        {
            if (RedisUtil.canUseRedis())
            {
                // Checked exceptions from the Redis calls are rethrown unchecked.
                return CodeBlockExecutor.getWithUncheckedException(() ->
                {
                    PCRedisAPI redisAPI = PCRedisAPI.INSTANCE();
                    Long nodeId = redisAPI.getRedisPoolManager().getNodeId(key);
                    if (Objects.isNull(nodeId))
                    {
                        RedisNode defaultNode = redisAPI.getDefaultNodeOrElseThrow();
                        // Recording the mapping makes later calls for this key take the else
                        // branch and get the same host.
                        redisAPI.getRedisPoolManager().map(key, defaultNode.getId());
                        return defaultNode.getHost();
                    }
                    else
                    {
                        RedisNode redisNode = redisAPI.getRedisNodeService().getNodeConfigManager().getOrThrow(nodeId);
                        return redisNode.getHost();
                    }
                });
            }

            // When Redis cannot be used, a fixed literal address is returned without any lookup.
            return "1.1.1.1";
        }
        return super.getProperty(key);
    }
}
