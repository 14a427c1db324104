/*
 * Deletion hook for a single Redis node. beforeDelete captures the one node being removed, and
 * afterDelete uses that captured node to choose the follow-up. Removing the default node switches
 * the cache back to normal mode, while removing any other node resets the cache cluster and
 * refreshes its count. Failures are rethrown unchanged.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.redis.config;

import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;

import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class RedisNodeDeletionHandler extends EntityDeletionHandler.DefaultHandler<Long, RedisNode> {

	private static final Logger LOGGER = Logger.getLogger(RedisNodeAdditionHandler.class.getName());
	private RedisNode deletedNode;
	
	private RedisNodeDeletionHandler() {
		super();
	}
	
	static RedisNodeDeletionHandler create() {
		return new RedisNodeDeletionHandler();
	}

	@Override
	public void beforeDelete(ThrowableSupplier<Collection<RedisNode>> entitiesSupplier) throws Exception {
		Collection<RedisNode> redisNodes = entitiesSupplier.get();
		// A single delete may not cover more than one node, and an empty collection fails at
		// orElseThrow, so afterwards deletedNode holds exactly one node.
		if(1 < redisNodes.size()) {
			throw new RuntimeException("");
		}
		this.deletedNode = redisNodes.stream().findAny().orElseThrow(RuntimeException::new);
	}
	
	@Override
	public void afterDelete(Set<Long> nodeIds) throws Exception {
		// deletedNode is only set in beforeDelete, so that call must run first on this same
		// instance or this line fails.
		if(deletedNode.isDefaultNode()) {
			RedisActionHandler.switchToNormalMode();
		}
		else {
			RedisActionHandler.resetCacheCluster();
			RedisActionHandler.updateCacheClusterCount();
		}
		LOGGER.log(Level.INFO, "Redis Node has been deleted successfully. NodeName -> {0}.", deletedNode.getNodeName());
	}
	
	@Override
	public void onFail(Exception exception) throws Exception {
		throw exception;
	}

}
