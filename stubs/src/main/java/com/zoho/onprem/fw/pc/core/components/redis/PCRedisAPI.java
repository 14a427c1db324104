// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.redis;

import com.zoho.onprem.fw.pc.core.components.general.config.SimpleNodeService;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNodeDetails;
import com.zoho.onprem.fw.pc.core.components.redis.cp.RedisConnectionPoolManager;
import com.zoho.onprem.fw.pc.core.components.redis.event.RedisEventListener;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The Redis nodes of the distribution: their store, which pool uses which node, the listeners of
 * node changes, and the connection pools to them.
 */
public final class PCRedisAPI {

    private static final PCRedisAPI INSTANCE = new PCRedisAPI();

    private final SimpleNodeService<RedisNode> nodeService = new SimpleNodeService<>(RedisNode.class);
    private final PoolManager poolManager = new PoolManager();
    private final EventManager eventManager = new EventManager();
    private final RedisConnectionPoolManager connectionPoolManager = new RedisConnectionPoolManager(this);

    private PCRedisAPI() {
    }

    public static PCRedisAPI INSTANCE() {
        return INSTANCE;
    }

    public SimpleNodeService<RedisNode> getRedisNodeService() {
        return nodeService;
    }

    public PoolManager getRedisPoolManager() {
        return poolManager;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public RedisConnectionPoolManager getRedisConnectionPoolManager() {
        return connectionPoolManager;
    }

    /** The enabled node of type DEFAULT, if there is one. */
    public Optional<RedisNode> getDefaultNode() {
        try {
            return nodeService.getNodeConfigManager().getAll().stream()
                    .filter(node -> node.isEnabled() && node.getNodeDetails() != null
                            && Integer.valueOf(RedisNodeDetails.NodeType.DEFAULT.getType()).equals(node.getNodeDetails().getNodeType()))
                    .findFirst();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the Redis nodes", e);
        }
    }

    public RedisNode getDefaultNodeOrElseThrow() {
        return getDefaultNode().orElseThrow(() -> new IllegalStateException("No default Redis node is configured"));
    }

    /** Which node serves each pool (by pool name). */
    public static final class PoolManager {
        private final Map<String, Long> nodeByPool = new ConcurrentHashMap<>();

        public void map(String poolName, Long nodeId) {
            nodeByPool.put(poolName, nodeId);
        }

        public Long getNodeId(String poolName) {
            return nodeByPool.get(poolName);
        }

        public Long removeMapping(String poolName) {
            return nodeByPool.remove(poolName);
        }

        public Set<String> getPoolNamesByPattern(String regex) {
            Pattern pattern = Pattern.compile(regex);
            return nodeByPool.keySet().stream().filter(name -> pattern.matcher(name).matches()).collect(Collectors.toSet());
        }
    }

    /** The listeners told when Redis nodes are added or deleted. */
    public static final class EventManager {
        private final List<RedisEventListener> listeners = new CopyOnWriteArrayList<>();

        public void addListener(RedisEventListener listener) {
            listeners.add(listener);
        }

        public List<RedisEventListener> getListeners() {
            return listeners;
        }
    }
}
