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

/**
 * Keeps the entities of one type in memory, keyed by id; new Long ids are handed out in sequence.
 * Criteria are matched column by column through {@link CriteriaMatcher}. The distribution's servers
 * and nodes are also kept in their tables ({@link EntityTables}), read once a process.
 */
public class InMemoryEntityManager<ID, E> implements EntityManager<ID, E> {

    private static final java.util.concurrent.atomic.AtomicLong NEXT_ID = new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis());

    private final Map<ID, E> entities = new java.util.concurrent.ConcurrentHashMap<>();
    private final Class<E> type;
    private boolean read;

    public InMemoryEntityManager(Class<E> type) {
        this.type = type;
    }

    public Class<E> getEntityClass() {
        return type;
    }

    @SuppressWarnings("unchecked")
    private ID idOf(E entity) {
        java.lang.reflect.Field f = EntityMeta.idField(entity.getClass());
        if (f == null) {
            return entity instanceof Entity ? ((Entity<ID>) entity).getId() : null;
        }
        Object id = EntityMeta.read(f, entity);
        if (id == null && (f.getType() == Long.class || f.getType() == long.class)) {
            id = NEXT_ID.incrementAndGet();
            if (!java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                EntityMeta.write(f, entity, id);
            }
        }
        return (ID) id;
    }

    @Override
    public Optional<E> get(ID id) {
        return id == null ? Optional.empty() : rows().stream().filter(e -> id.equals(idOf(e))).findFirst();
    }

    @Override
    public Optional<E> get(Supplier<com.adventnet.ds.query.Criteria> criteria) {
        return getAll(criteria).stream().findFirst();
    }

    @Override
    public Collection<E> getAll() {
        return new ArrayList<>(rows());
    }

    @Override
    public Collection<E> getAll(Supplier<com.adventnet.ds.query.Criteria> criteria) {
        com.adventnet.ds.query.Criteria c = criteria == null ? null : criteria.get();
        return rows().stream().filter(e -> CriteriaMatcher.matches(e, c)).collect(Collectors.toList());
    }

    @Override
    public Collection<E> getAll(int limit, Supplier<com.adventnet.ds.query.SortColumn> sort, Supplier<com.adventnet.ds.query.Criteria> criteria) {
        List<E> all = new ArrayList<>(getAll(criteria));
        com.adventnet.ds.query.SortColumn sc = sort == null ? null : sort.get();
        if (sc != null) {
            all.sort(CriteriaMatcher.comparator(sc));
        }
        return limit > 0 && all.size() > limit ? all.subList(0, limit) : all;
    }

    /** The select runs on the database through the persistence stand-in, since it may join the product's tables. */
    @Override
    public void executeCustomSelect(com.zoho.onprem.fw.functions.ThrowableConsumer<com.adventnet.ds.query.SelectQuery> queryBuilder,
            com.zoho.onprem.fw.functions.ThrowableConsumer<com.adventnet.ds.query.DataSet> resultHandler) throws Exception {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable(EntityMeta.tableName(type)));
        queryBuilder.accept(query);
        try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             com.adventnet.ds.query.DataSet dataSet = com.adventnet.db.api.RelationalAPI.getInstance().executeQuery(query, con)) {
            resultHandler.accept(dataSet);
        }
    }

    @Override
    public ID add(E entity, EntityAdditionHandler<ID, E> handler) throws Exception {
        try {
            handler.beforeAdd(() -> Collections.singletonList(entity));
            ID id = idOf(entity);
            keep(entity, id);
            entities.put(id, entity);
            Set<ID> ids = Collections.singleton(id);
            handler.afterAdd(ids);
            handler.onSuccess(ids);
            return id;
        } catch (Exception e) {
            handler.onFail(e);
            return null;
        }
    }

    @Override
    public void updateAll(Collection<E> list, EntityUpdateHandler<ID, E> handler) throws Exception {
        try {
            handler.beforeUpdate(() -> list);
            Set<ID> ids = new LinkedHashSet<>();
            for (E e : list) {
                ID id = idOf(e);
                if (!stored().containsKey(id)) {
                    throw new NoSuchElementException("No entity with id " + id);
                }
                keep(e, id);
                entities.put(id, e);
                ids.add(id);
            }
            handler.afterUpdate(ids);
            handler.onSuccess(ids);
        } catch (Exception e) {
            handler.onFail(e);
        }
    }

    @Override
    public void deleteAll(Collection<ID> ids, EntityDeletionHandler<ID, E> handler) throws Exception {
        try {
            Map<ID, E> all = stored();
            handler.beforeDelete(() -> ids.stream().map(all::get).filter(Objects::nonNull).collect(Collectors.toList()));
            Set<ID> deleted = new LinkedHashSet<>();
            for (ID id : ids) {
                if (EntityTables.isKept(type)) {
                    EntityTables.delete(type, id);
                }
                if (all.remove(id) != null) {
                    deleted.add(id);
                }
            }
            handler.afterDelete(deleted);
            handler.onSuccess(deleted);
        } catch (Exception e) {
            handler.onFail(e);
        }
    }

    /** The entities, with those that the tables keep read in the first time. */
    private synchronized Map<ID, E> stored() {
        if (!read && EntityTables.isKept(type)) {
            try {
                for (E e : EntityTables.read(type)) {
                    entities.putIfAbsent(idOf(e), e);
                }
            } catch (Exception e) {
                throw new IllegalStateException("The " + type.getSimpleName() + " entities could not be read", e);
            }
        }
        read = true;
        return entities;
    }

    private void keep(E entity, ID id) throws Exception {
        if (EntityTables.isKept(type)) {
            stored();
            EntityTables.write(entity, id);
        }
    }

    /**
     * The entities of this type; a type whose own fields are all joins is a view of its whole table, so it also holds the
     * rows that the table's other types keep (as the node types share PCNode), each as this type.
     */
    private Collection<E> rows() {
        List<java.lang.reflect.Field> own = Arrays.stream(type.getDeclaredFields()).filter(f -> !java.lang.reflect.Modifier.isStatic(f.getModifiers())).collect(Collectors.toList());
        if (own.isEmpty() || !own.stream().allMatch(f -> f.isAnnotationPresent(com.zoho.onprem.fw.entity.annotation.Join.class))) {
            return stored().values();
        }
        Map<Object, E> all = new LinkedHashMap<>(stored());
        for (InMemoryEntityManager<?, ?> other : EntityManagerFactory.INSTANCE().managersOfTable(EntityMeta.tableName(type))) {
            for (Object row : other == this ? Collections.emptyList() : other.stored().values()) {
                E view = asThisType(row);
                if (view != null) {
                    all.putIfAbsent(idOf(view), view);
                }
            }
        }
        return all.values();
    }

    /**
     * A new entity of this type (through its builder) with the fields of the classes that it shares with the row, and its one-to-many
     * joins: the entities of the joined type whose reference column holds its local column's value; null when it has none.
     */
    private E asThisType(Object row) {
        Class<?> common = type.getSuperclass();
        while (common != null && !common.isInstance(row)) {
            common = common.getSuperclass();
        }
        if (common == null || common == Object.class) {
            return null;
        }
        try {
            Object builder = type.getMethod("builder").invoke(null);
            java.lang.reflect.Method build = builder.getClass().getMethod("build");
            build.setAccessible(true);
            E view = type.cast(build.invoke(builder));
            for (Class<?> c = common; c != Object.class; c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        EntityMeta.write(f, view, EntityMeta.read(f, row));
                    }
                }
            }
            for (java.lang.reflect.Field f : type.getDeclaredFields()) {
                com.zoho.onprem.fw.entity.annotation.Join join = f.getAnnotation(com.zoho.onprem.fw.entity.annotation.Join.class);
                if (join != null && join.joinType() == com.zoho.onprem.fw.entity.annotation.JoinType.ONE_TO_MANY) {
                    com.zoho.onprem.fw.entity.annotation.JoinColumn on = join.joinTables()[0].joinColumns()[0];
                    Object local = EntityMeta.columnValue(view, on.localColumn());
                    EntityMeta.write(f, view, new ArrayList<>(EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(join.joinTables()[0].entityClass()).getAll()).stream()
                            .filter(joined -> Objects.equals(local, EntityMeta.columnValue(joined, on.refColumn()))).collect(Collectors.toList()));
                }
            }
            return view;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
