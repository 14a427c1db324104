// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Read access to the entities of one type. */
public interface ROEntityManager<ID, E> {

    Optional<E> get(ID id) throws Exception;

    Optional<E> get(Supplier<com.adventnet.ds.query.Criteria> criteria) throws Exception;

    default E getOrThrow(ID id) throws Exception {
        return get(id).orElseThrow(() -> new NoSuchElementException("No entity with id " + id));
    }

    default E getOrThrowByCriteria(Supplier<com.adventnet.ds.query.Criteria> criteria) throws Exception {
        return get(criteria).orElseThrow(() -> new NoSuchElementException("No entity matches the criteria"));
    }

    default E getOrThrowByCriteria(com.adventnet.ds.query.Criteria criteria) throws Exception {
        return getOrThrowByCriteria(() -> criteria);
    }

    Collection<E> getAll() throws Exception;

    Collection<E> getAll(Supplier<com.adventnet.ds.query.Criteria> criteria) throws Exception;

    Collection<E> getAll(int limit, Supplier<com.adventnet.ds.query.SortColumn> sort, Supplier<com.adventnet.ds.query.Criteria> criteria) throws Exception;

    /** The first entity matching the criteria. */
    default Optional<E> getByCriteria(com.adventnet.ds.query.Criteria criteria) throws Exception {
        return get(() -> criteria);
    }

    /** The entities with these ids that exist. */
    default Collection<E> getAll(Collection<ID> ids) throws Exception {
        List<E> found = new ArrayList<>();
        for (ID id : ids) {
            get(id).ifPresent(found::add);
        }
        return found;
    }

    /** Runs a select that the query builder makes on the entity's table in the database, and hands its rows to the result handler. */
    void executeCustomSelect(com.zoho.onprem.fw.functions.ThrowableConsumer<com.adventnet.ds.query.SelectQuery> queryBuilder,
            com.zoho.onprem.fw.functions.ThrowableConsumer<com.adventnet.ds.query.DataSet> resultHandler) throws Exception;

    default int getCount() throws Exception {
        return getAll().size();
    }
}
