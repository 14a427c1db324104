/*
 * Builds the node config manager for NLP Python server nodes on top of a central persistable
 * cache, and hands out the reachability checker. NLPPYServerApi holds this singleton, and both the
 * reachability checker and the gRPC channel manager read the entity manager back through it, so
 * all three share one cache-backed store of node configs.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework;

import com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.config.node.NLPPYServerNode;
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

import lombok.Getter;
import lombok.experimental.Accessors;

public class NLPPYServerNodeService extends DefaultNodeService<NLPPYServerNode> {
    @Getter
    @Accessors(fluent = true)
    private static final NLPPYServerNodeService INSTANCE = new NLPPYServerNodeService();

    private final EntityManager<Long, NLPPYServerNode> entityManager;

    private NLPPYServerNodeService() {
        // This registration runs before the cache that holds NLPPYServerNode values is created, so
        // an encrypted marshaller is in place for the node class before any node is cached.
        PCMarshallerRegistry.registerEncryptedMarshaller(NLPPYServerNode.class);
        // Keys are node ids of type Long, matching the EntityManager<Long, NLPPYServerNode> built
        // below.
        final PCCache<Long, NLPPYServerNode> pcCache = PCCacheFactory.getOrCreateCentralisedPersistableCache(
                "RDB_NODE_CACHE",
                Long.class, NLPPYServerNode.class
        );
        final CacheAdapter<Long, NLPPYServerNode> cacheAdapter = CacheAdapterFactory.createCacheAdapter(pcCache);
        final EntityManagerConfig<Long, NLPPYServerNode> config = EntityManagerConfig.<Long, NLPPYServerNode>builder()
                .entityClass(NLPPYServerNode.class).build();
        this.entityManager = NodeConfigManagerFactory.createNodeConfigManager(
                cacheAdapter,
                config
        );
    }

    @Nonnull
    @Override
    public EntityManager<Long, NLPPYServerNode> getNodeConfigManager() {
        return this.entityManager;
    }

    @Nonnull
    @Override
    public NodeReachabilityChecker<NLPPYServerNode> getNodeReachabilityChecker() {
        return NLPPYServerReachabilityChecker.INSTANCE();
    }

    /**
     * Always throws UnsupportedOperationException, so callers of this node service must not
     * request a status checker.
     */
    @Nonnull
    @Override
    public NodeStatusChecker<NLPPYServerNode> getNodeStatusChecker() {
        throw new UnsupportedOperationException("NodeStatusChecker is not implemented for AutoML nodes yet");
    }
}
