// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.config;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public final class NodeConfigManagerFactory {

    private NodeConfigManagerFactory() {
    }

    /** The entity manager of the configured node type. */
    public static <ID, E> EntityManager<ID, E> createNodeConfigManager(CacheAdapter<ID, E> cacheAdapter, EntityManagerConfig<ID, E> config) {
        return EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(config.getEntityClass());
    }
}
