// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Creates one entity manager per entity type and hands the same one out again. */
public class EntityManagerFactory {

    private static final EntityManagerFactory INSTANCE = new EntityManagerFactory();
    private final Map<Class<?>, EntityManager<?, ?>> managers = new java.util.concurrent.ConcurrentHashMap<>();

    public static EntityManagerFactory INSTANCE() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <ID, E> EntityManager<ID, E> createNonCacheableEntityManager(Class<E> type) {
        return (EntityManager<ID, E>) managers.computeIfAbsent(type, InMemoryEntityManager::new);
    }

    public <ID, E> ROEntityManager<ID, E> createNonCacheableROEntityManager(Class<E> type) {
        return createNonCacheableEntityManager(type);
    }

    public <ID, E> EntityManager<ID, E> createEntityManager(Class<E> type) {
        return createNonCacheableEntityManager(type);
    }

    public <ID, E> EntityManager<ID, E> createEntityManager(EntityManagerConfig<ID, E> config) {
        return createNonCacheableEntityManager(config.getEntityClass());
    }

    /** The managers of the entity types kept in the given table. */
    List<InMemoryEntityManager<?, ?>> managersOfTable(String table) {
        List<InMemoryEntityManager<?, ?>> found = new ArrayList<>();
        for (EntityManager<?, ?> m : managers.values()) {
            if (m instanceof InMemoryEntityManager && EntityMeta.tableName(((InMemoryEntityManager<?, ?>) m).getEntityClass()).equals(table)) {
                found.add((InMemoryEntityManager<?, ?>) m);
            }
        }
        return found;
    }
}
