// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * Static access to entities of any type, through the entity manager of their type. Queries on a
 * type's table are answered from its entities: their criteria pick them, a select's columns and
 * range shape the rows it reads.
 */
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

    /** The first entity that matches the criteria. */
    public static <E> Optional<E> findByCriteria(Class<E> type, Criteria criteria) throws Exception {
        return DataStore.<E>manager(type).get(() -> criteria);
    }

    public static boolean isExists(Class<?> type, Supplier<Criteria> criteria) throws Exception {
        return manager(type).get(criteria).isPresent();
    }

    /** The query builder sets the criteria of a delete on the type's table; returns the number of entities deleted. */
    public static int deleteByQuery(Class<?> type, ThrowableConsumer<DeleteQuery> queryBuilder) throws Exception {
        DeleteQuery query = new DeleteQueryImpl(EntityMeta.tableName(type));
        queryBuilder.accept(query);
        EntityManager<Object, Object> m = manager(type);
        List<Object> ids = m.getAll(query::getCriteria).stream().map(e -> ((Entity<?>) e).getId()).collect(Collectors.toList());
        m.deleteAll(ids);
        return ids.size();
    }

    /** The query builder sets the columns, criteria and range of a select on the type's table; its rows go to the result handler. */
    public static <E> void performCustomSelect(Class<E> type, ThrowableConsumer<SelectQuery> queryBuilder, ThrowableConsumer<DataSet> resultHandler) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(EntityMeta.tableName(type)));
        queryBuilder.accept(query);
        List<E> entities = new ArrayList<>(DataStore.<E>manager(type).getAll(query::getCriteria));
        Range range = query.getRange();
        if (range != null) {
            int from = Math.min(entities.size(), Math.max(range.getStartIndex() - 1, 0));
            int to = range.getNumberOfObjects() < 0 ? entities.size() : Math.min(entities.size(), from + range.getNumberOfObjects());
            entities = entities.subList(from, to);
        }
        List<Column> columns = query.getSelectColumns();
        RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
        meta.setColumnCount(columns.size());
        for (int i = 1; i <= columns.size(); i++) {
            meta.setColumnName(i, columns.get(i - 1).getColumnName());
            meta.setColumnLabel(i, columns.get(i - 1).getColumnName());
            meta.setColumnType(i, Types.JAVA_OBJECT);
            meta.setNullable(i, ResultSetMetaData.columnNullable);
        }
        try (CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet()) {
            rows.setMetaData(meta);
            for (E entity : entities) {
                rows.moveToInsertRow();
                for (int i = 1; i <= columns.size(); i++) {
                    rows.updateObject(i, EntityMeta.columnValue(entity, columns.get(i - 1).getColumnName()));
                }
                rows.insertRow();
                rows.moveToCurrentRow();
            }
            rows.beforeFirst();
            resultHandler.accept(new DataSet(rows.getStatement(), rows, false));
        }
    }
}
