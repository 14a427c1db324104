// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.general.config;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A node service over an in-memory node store, for the node types this framework owns. */
public class SimpleNodeService<N extends PCDefaultNode> extends DefaultNodeService<N> {

    private final EntityManager<Long, N> manager;
    private final NodeReachabilityChecker<N> checker;

    public SimpleNodeService(Class<N> type) {
        this.manager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(type);
        this.checker = new NodeReachabilityChecker<N>() {
            @Override
            protected EntityManager<Long, N> getNodeConfigManager() {
                return manager;
            }
        };
    }

    @Override
    public EntityManager<Long, N> getNodeConfigManager() {
        return manager;
    }

    public EntityManager<Long, N> getEntityManager() {
        return manager;
    }

    @Override
    public NodeReachabilityChecker<N> getNodeReachabilityChecker() {
        return checker;
    }
}
