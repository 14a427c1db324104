/*
 * Wires Redis in at server startup. It registers the shared ZAOPRedisListener for Redis events. If
 * a default node exists, it attaches the reachability notifier; if none exists while Redis is
 * still reported usable, it has the listener bring the Redis properties back in line. Last, on the
 * primary only, it queues a cache mode reset.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.redis;

import com.adventnet.zoho.db.cache.util.ContentCacheUtil;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.distributedserver.redis.config.RedisReachabilityNotifier;
import com.adventnet.zoho.db.onpremise.distributedserver.redis.config.ZAOPRedisListener;
import com.zoho.bi.serverframework.redis.RedisUtil;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.util.DistExecutor;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ZAOPRedisInitializer
{
	private static final Logger LOGGER = Logger.getLogger(ZAOPRedisInitializer.class.getName());
	public static void initialize() throws Exception
	{
		LOGGER.info(() -> "Initialization started for Redis.");

		PCRedisAPI redisAPI = PCRedisAPI.INSTANCE();
		redisAPI.getEventManager().addListener(ZAOPRedisListener.getInstance());

		// The default node decides the branch: reachability is watched only when one is
		// configured.
		Optional<RedisNode> nodeOptional = redisAPI.getDefaultNode();
		if(nodeOptional.isPresent())
		{
			RedisReachabilityNotifier notifier = RedisReachabilityNotifier.getInstance();
			redisAPI.getRedisNodeService().getNodeReachabilityChecker().addNotifier(notifier);
		}
		else if (RedisUtil.canUseRedis())
		{
			// Reached only when no default node is configured yet RedisUtil still says Redis can
			// be used, so the stored Redis settings and the node configuration disagree.
			ZAOPRedisListener.getInstance().disableOrEnableRedisProps(false, true);
		}

		// Only the primary runs this, and any failure is swallowed. The reset is not run inline
		// but scheduled one second later on the in-memory executor.
		DistExecutor.runSilentlyIfPrimary(() ->
				APIFactoryProvider.getZrInMemoryTaskExecutor().schedule(ContentCacheUtil::resetCacheMode, 1L, TimeUnit.SECONDS));

		LOGGER.info(() -> "Initialization completed for Redis.");
	}


}
