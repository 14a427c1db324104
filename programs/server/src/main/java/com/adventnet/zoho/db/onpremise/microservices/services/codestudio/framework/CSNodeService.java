/*
 * Builds the config store for these nodes once, when the class loads. It registers an encrypted
 * marshaller for CSNode, gets or creates a shared persistable cache named RDB_NODE_CACHE, wraps it
 * in a cache adapter and creates an entity manager over that adapter. The base node service
 * reaches this store through getNodeConfigManager and checks reachability through the single
 * CSReachabilityChecker. Status checking is not provided for these nodes.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.config.node.CSNode;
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

public class CSNodeService extends DefaultNodeService<CSNode> {
    private static final CSNodeService INSTANCE = new CSNodeService();

    private final EntityManager<Long, CSNode> entityManager;

    private CSNodeService() {
        PCMarshallerRegistry.registerEncryptedMarshaller(CSNode.class);
        // getOrCreate reuses a cache already registered under this name, so any other code asking
        // for RDB_NODE_CACHE with these key and value types shares the same entries.
        PCCache<Long, CSNode> pcCache = PCCacheFactory.getOrCreateCentralisedPersistableCache(
                "RDB_NODE_CACHE",
                Long.class,
                CSNode.class);
        CacheAdapter<Long, CSNode> cacheAdapter = CacheAdapterFactory.createCacheAdapter(pcCache);

        EntityManagerConfig<Long, CSNode> config = EntityManagerConfig.<Long, CSNode>builder()
                .entityClass(CSNode.class)
                .build();
        // The only entity manager this class creates; getNodeConfigManager returns this same
        // object on every call.
        entityManager = NodeConfigManagerFactory.createNodeConfigManager(cacheAdapter, config);
    }

    public static CSNodeService INSTANCE() {
        return INSTANCE;
    }

    @Override
    @Nonnull
    public EntityManager<Long, CSNode> getNodeConfigManager() {
        return entityManager;
    }

    @Override
    @Nonnull
    public NodeReachabilityChecker<CSNode> getNodeReachabilityChecker() {
        return CSReachabilityChecker.INSTANCE();
    }

    @Override
    @Nonnull
    public NodeStatusChecker<CSNode> getNodeStatusChecker() {
        // Every call throws UnsupportedOperationException, so code that needs a status checker
        // cannot use one for these nodes.
        throw new UnsupportedOperationException("NodeStatusChecker is not implemented for Code studio nodes yet");
    }
}
