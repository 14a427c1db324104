package com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.config.node.MLNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.pc.common.component.config.NodeConfigManagerFactory;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.cache.PCMarshallerRegistry;
import com.zoho.onprem.fw.pc.core.components.general.config.DefaultNodeService;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeStatusChecker;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;

import javax.annotation.Nonnull;

import lombok.Generated;

/**
 * Node service implementation for AutoML nodes.
 * 
 * This service manages the configuration of ML nodes. It extends DefaultNodeService
 * with an AutoML-specific reachability checker and entity manager.
 */
public class AutoMLNodeService extends DefaultNodeService<MLNode> {

    @Generated
	public static AutoMLNodeService INSTANCE() {
        return INSTANCE;
    }

    private static final AutoMLNodeService INSTANCE = new AutoMLNodeService();

    private final EntityManager<Long, MLNode> entityManager;

    /**
     * Private constructor for singleton pattern.
     * Initializes marshaller, cache, and entity manager for node operations.
     */
    private AutoMLNodeService() {
        PCMarshallerRegistry.registerEncryptedMarshaller(MLNode.class);
        PCCache<Long, MLNode> pcCache = PCCacheFactory.getOrCreateCentralisedPersistableCache("RDB_NODE_CACHE",
                Long.class, MLNode.class);
        CacheAdapter<Long, MLNode> cacheAdapter = CacheAdapterFactory.createCacheAdapter(pcCache);
        EntityManagerConfig<Long, MLNode> config = EntityManagerConfig
                .<Long, MLNode>builder()
                .entityClass(MLNode.class)
                .build();
        entityManager = NodeConfigManagerFactory.createNodeConfigManager(cacheAdapter, config);
    }

    /**
     * Provides the entity manager for MLNode persistence operations.
     * 
     * @return EntityManager for MLNode operations
     */

    @Override
    @Nonnull
    public EntityManager<Long, MLNode> getNodeConfigManager() {
        return entityManager;
    }

    /**
     * Provides the reachability checker for ML node health monitoring.
     * 
     * @return MLReachabilityChecker instance for node connectivity verification
     */

    @Override
    @Nonnull
    public NodeReachabilityChecker<MLNode> getNodeReachabilityChecker() {
        return MLReachabilityChecker.INSTANCE();
    }

    /**
     * Provides the status checker for ML nodes.
     * Note: Not implemented for AutoML nodes.
     * 
     * @return Never returns, always throws UnsupportedOperationException
     * @throws UnsupportedOperationException Always thrown as this feature is not implemented
     */

    @Nonnull
    public NodeStatusChecker<MLNode> getNodeStatusChecker() {
        throw new UnsupportedOperationException("NodeStatusChecker is not implemented for AutoML nodes yet");
    }
}
