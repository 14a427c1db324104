// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Read and write access to the entities of one type. */
public interface EntityManager<ID, E> extends ROEntityManager<ID, E> {

    default ID add(E entity) throws Exception {
        return add(entity, new EntityAdditionHandler.DefaultHandler<>());
    }

    ID add(E entity, EntityAdditionHandler<ID, E> handler) throws Exception;

    default void addAll(Collection<E> entities) throws Exception {
        for (E entity : entities) {
            add(entity);
        }
    }

    default void update(E entity) throws Exception {
        update(entity, new EntityUpdateHandler.DefaultHandler<>());
    }

    default void update(E entity, EntityUpdateHandler<ID, E> handler) throws Exception {
        updateAll(Collections.singletonList(entity), handler);
    }

    default void updateAll(Collection<E> entities) throws Exception {
        updateAll(entities, new EntityUpdateHandler.DefaultHandler<>());
    }

    void updateAll(Collection<E> entities, EntityUpdateHandler<ID, E> handler) throws Exception;

    default void delete(ID id) throws Exception {
        deleteAll(Collections.singleton(id));
    }

    default void delete(ID id, EntityDeletionHandler<ID, E> handler) throws Exception {
        deleteAll(Collections.singleton(id), handler);
    }

    default void deleteAll(Collection<ID> ids) throws Exception {
        deleteAll(ids, new EntityDeletionHandler.DefaultHandler<>());
    }

    void deleteAll(Collection<ID> ids, EntityDeletionHandler<ID, E> handler) throws Exception;
}
