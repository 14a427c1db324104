/*
 * Singleton notifier that reacts to Redis node reachability changes, but only for the default
 * node; changes on other nodes are ignored. A reachable node enables the Redis properties and an
 * unreachable one disables them, and the content cache mode is then reset so it follows the new
 * state.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.redis.config;

import com.adventnet.zoho.db.cache.util.ContentCacheUtil;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ReachabilityNotifier;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

public class RedisReachabilityNotifier implements ReachabilityNotifier<RedisNode> {
	
	private static final RedisReachabilityNotifier INSTANCE = new RedisReachabilityNotifier();
	
	private RedisReachabilityNotifier() {}
	
	public static RedisReachabilityNotifier getInstance() {
		return INSTANCE;
	}

	@Override
	public void onNotReachable(RedisNode node) {
		handle(node, Boolean.FALSE);
	}

	@Override
	public void onReachable(RedisNode node) {
		handle(node, Boolean.TRUE);
	}
	
	private void handle(RedisNode node, boolean isActive) {
		if(node.isDefaultNode()) {
			CodeBlockExecutor.executeSilently(
					(ThrowableBlockExecutor) () -> {
						// The second argument asks for a reload in both directions, unlike the
						// event listener, which reloads only when a node is deleted.
						RedisActionHandler.updateRedisProps(isActive, true);
						ContentCacheUtil.resetCacheMode();
					}
			);
		}
	}

}
