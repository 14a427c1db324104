// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Static access to entities of any type, through the entity manager of their type. */
public final class DataStore {

    private DataStore() {
    }

    @SuppressWarnings("unchecked")
    private static <E> EntityManager<Object, E> manager(Class<?> type) {
        return (EntityManager<Object, E>) EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(type);
    }

    public static <E> Object save(E entity) throws Exception {
        return manager(entity.getClass()).add(entity);
    }

    public static <E> void update(E entity) throws Exception {
        manager(entity.getClass()).update(entity);
    }

    public static <E> Collection<E> findByCriteria(Class<E> type, com.adventnet.ds.query.Criteria criteria) throws Exception {
        return DataStore.<E>manager(type).getAll(() -> criteria);
    }

    public static boolean isExists(Class<?> type, com.adventnet.ds.query.Criteria criteria) throws Exception {
        return !manager(type).getAll(() -> criteria).isEmpty();
    }

    public static int deleteByQuery(Class<?> type, com.adventnet.ds.query.Criteria criteria) throws Exception {
        EntityManager<Object, Object> m = manager(type);
        List<Object> ids = m.getAll(() -> criteria).stream().map(e -> ((Entity<?>) e).getId()).collect(Collectors.toList());
        m.deleteAll(ids);
        return ids.size();
    }
}
