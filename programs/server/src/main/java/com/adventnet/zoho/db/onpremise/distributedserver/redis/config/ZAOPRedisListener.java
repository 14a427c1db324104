/*
 * Singleton listener for cluster-wide Redis events raised by app nodes. Node additions and
 * deletions are acted on only when another app node reported them and the node is the default one.
 * An addition enables the Redis properties without a reload and schedules a restart, while a
 * deletion disables them with a reload. Deleted pool names are matched against the configured
 * pools and namespaces so that the matching Redis namespace is dropped.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.redis.config;

import com.zoho.bi.serverframework.config.SFWConfiguration;
import com.zoho.bi.serverframework.redis.RedisNameSpace;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.event.RedisEvent;
import com.zoho.onprem.fw.pc.core.components.redis.event.RedisEventListener;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZAOPRedisListener implements RedisEventListener {
	
	private static final Logger LOGGER = Logger.getLogger(ZAOPRedisListener.class.getName());
	private static final ZAOPRedisListener INSTANCE = new ZAOPRedisListener();
	
	private ZAOPRedisListener() {}
	
	public static ZAOPRedisListener getInstance() {
		return INSTANCE;
	}
	
	@Override
	public void onNodeDeleted(long notifiedBY, RedisNode redisNode) {
		handleEvent( notifiedBY, redisNode, RedisEvent.NODE_DELETED );
	}

	@Override
	public void onNodeAdded(long notifiedBY, RedisNode redisNode) {
		handleEvent( notifiedBY, redisNode, RedisEvent.NODE_ADDED );
    }
	
	private void handleEvent(long notifiedBY, RedisNode redisNode, RedisEvent event) {
		long appId = PCAppDistribution.INSTANCE().getNodeId();
		
		// Update redis properties only when it is notified by other app nodes and not for its own events.
		// Also update the properties only when default node is added/deleted.
		if(appId != notifiedBY && redisNode.isDefaultNode()) {
			CodeBlockExecutor.executeSilently(
					(ThrowableBlockExecutor) () -> {
						// Worked through: NODE_ADDED gives updateRedisProps(true, false) plus a
						// scheduled restart, and NODE_DELETED gives updateRedisProps(false, true)
						// with no restart.
						boolean isAddEvent = event == RedisEvent.NODE_ADDED;
						disableOrEnableRedisProps(isAddEvent,!isAddEvent);
						if(event == RedisEvent.NODE_ADDED) {
			                RedisNodeAdditionHandler.scheduleRestart();
			                LOGGER.log(Level.INFO, "Restart scheduled because a default node was configured.");
			            }
					}
			);			
		}
	}

    public void disableOrEnableRedisProps(boolean toBeEnabled, boolean reloadRequired) throws Exception {
        RedisActionHandler.updateRedisProps(toBeEnabled,reloadRequired);
    }

    @Override
	public void onPoolNamesDeleted(long notifiedBY, Set<String> poolNames) {
		// The break below only leaves the inner loop. Each deleted pool name stops at its first
		// matching configured pool, and then the next deleted name is processed.
		poolNames.forEach(deletedPoolName -> {
			JSONObject pools=SFWConfiguration.RedisConfig.getPools();
			for (String poolNamespaceMapperName: pools.keySet())
			{
				JSONObject pool=pools.getJSONObject(poolNamespaceMapperName);
				String poolName=pool.getString("PoolName");
				boolean doBreak=deleteNamespaceIfMatches(deletedPoolName,poolName);
				if (doBreak)
				{
					break;
				}
			}
		});
	}

	private boolean deleteNamespaceIfMatches(String deletedPoolName, String poolName) {
		// Matching is by prefix: a deleted name such as PoolA_2 matches a configured pool PoolA.
		// The namespace lookup then uses the configured name, while the delete uses the deleted
		// name.
		if (deletedPoolName.startsWith(poolName))
		{
			JSONObject namespaces=SFWConfiguration.RedisConfig.getNameSpaces();
			for (String namespaceKey: namespaces.keySet())
			{
				JSONObject namespace=namespaces.getJSONObject(namespaceKey);
				// Only the first namespace bound to this pool is deleted, and returning true ends
				// the search. A false result means no namespace referenced the pool.
				if(namespace.get("Pool").equals(poolName))
				{
					int dbNumber = namespace.getInt("DBNumber");
					RedisNameSpace.deleteRedisNamespace(deletedPoolName,dbNumber);
					LOGGER.log(Level.INFO,"RedisNamespace has been deleted successfully for the deleted pool name. PoolName: {0}",deletedPoolName);
					return true;
				}
			}

		}
		return false;
	}
}
