// Stand-in for the maker's persistence library: the DataObject, rows by table in the order added, and the writes still to be done in the order asked.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {
    static final String INSERT = "INSERT";
    static final String UPDATE = "UPDATE";
    static final String DELETE = "DELETE";

    private LinkedHashMap<String, List<Row>> tables = new Tables();
    /** The pending writes: {operation, row}. */
    private List<Object[]> operations = new ArrayList<>();

    public WritableDataObject() {
    }

    public void addRow(Row row) {
        rows(row.getTableName()).add(row);
        operations.add(new Object[] {INSERT, row});
    }

    public void updateRow(Row row) {
        if (!holds(row)) {
            rows(row.getTableName()).add(row);
        }
        if (pending(row) == null) {
            operations.add(new Object[] {UPDATE, row});
        }
    }

    public void deleteRow(Row row) {
        List<Row> list = tables.get(row.getTableName());
        if (list != null) {
            list.removeIf(r -> r == row);
        }
        String op = pending(row);
        operations.removeIf(o -> o[1] == row);
        if (!INSERT.equals(op)) {
            operations.add(new Object[] {DELETE, row});
        }
    }

    public void deleteRowIgnoreFK(Row row) {
        deleteRow(row);
    }

    public void deleteRows(String tableName, Criteria criteria) {
        for (Row r : list(tableName, criteria)) {
            deleteRow(r);
            deleteReferringRows(r);
        }
    }

    /** The rows of this object that refer to the deleted row by a foreign key of their table go with it. */
    private void deleteReferringRows(Row master) {
        for (String slave : new ArrayList<>(tables.keySet())) {
            com.adventnet.db.persistence.metadata.TableDefinition td = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(slave);
            for (com.adventnet.db.persistence.metadata.ForeignKeyDefinition fk : td == null ? Collections.<com.adventnet.db.persistence.metadata.ForeignKeyDefinition>emptyList() : td.getForeignKeyList()) {
                if (!fk.getMasterTableName().equalsIgnoreCase(master.getTableName())) {
                    continue;
                }
                for (Row child : new ArrayList<>(tables.get(slave))) {
                    boolean refers = true;
                    for (int i = 0; i < fk.getFkColumns().size(); i++) {
                        refers &= master.get(fk.getFkRefColumns().get(i)) != null && RowMatcher.equal(child.get(fk.getFkColumns().get(i)), master.get(fk.getFkRefColumns().get(i)), true);
                    }
                    if (refers) {
                        deleteRow(child);
                        deleteReferringRows(child);
                    }
                }
            }
        }
    }

    public void deleteRowsIgnoreFK(String tableName, Criteria criteria) {
        deleteRows(tableName, criteria);
    }

    public void deleteRows(String tableName, Row condition) {
        for (Row r : list(tableName, condition)) {
            deleteRow(r);
        }
    }

    public void deleteRowsIgnoreFK(String tableName, Row condition) {
        deleteRows(tableName, condition);
    }

    public Row getRow(String tableName) {
        return first(list(tableName, (Criteria) null));
    }

    public Row getRow(String tableName, Criteria criteria) {
        return first(list(tableName, criteria));
    }

    public Row getRow(String tableName, Row condition) {
        return first(list(tableName, condition));
    }

    public Row getRow(String tableName, Criteria criteria, Join join) {
        return first(list(tableName, criteria, join));
    }

    public Iterator<Row> getRows(String tableName) {
        return list(tableName, (Criteria) null).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return list(tableName, criteria).iterator();
    }

    public Iterator<Row> getRows(String tableName, Row condition) {
        return list(tableName, condition).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria, Join join) {
        return list(tableName, criteria, join).iterator();
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        Row row = getRow(tableName);
        if (row == null) {
            throw new DataAccessException("No row of " + tableName + " in the data object");
        }
        return row;
    }

    public Row getFirstRow(String tableName, Row condition) throws DataAccessException {
        Row row = getRow(tableName, condition);
        if (row == null) {
            throw new DataAccessException("No row of " + tableName + " for " + condition + " in the data object");
        }
        return row;
    }

    /** The row held here that is the given row or stands for the same stored row (same key). */
    public Row findRow(Row row) {
        for (Row r : tables.getOrDefault(row.getTableName(), Collections.emptyList())) {
            if (RowMatcher.sameRow(r, row)) {
                return r;
            }
        }
        return null;
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    public Object getValue(String tableName, String columnName, Row condition) {
        Row r = condition == null ? getRow(tableName) : getRow(tableName, condition);
        return r == null ? null : r.get(columnName);
    }

    public Object getValue(String tableName, int columnIndex, Row condition) {
        Row r = condition == null ? getRow(tableName) : getRow(tableName, condition);
        return r == null ? null : r.get(columnIndex);
    }

    /** The column's values, row by row. */
    public Iterator get(String tableName, String columnName) {
        List<Object> vals = new ArrayList<>();
        list(tableName, (Criteria) null).forEach(r -> vals.add(r.get(columnName)));
        return vals.iterator();
    }

    public Iterator get(String tableName, int columnIndex) {
        List<Object> vals = new ArrayList<>();
        list(tableName, (Criteria) null).forEach(r -> vals.add(r.get(columnIndex)));
        return vals.iterator();
    }

    /** Sets the column in every row of the table (to be written by the next update). */
    public void set(String tableName, String columnName, Object value) {
        for (Row r : list(tableName, (Criteria) null)) {
            r.set(columnName, value);
            updateRow(r);
        }
    }

    public void set(String tableName, int columnIndex, Object value) {
        set(tableName, columnIndex, value, null);
    }

    public void set(String tableName, int columnIndex, Object value, Criteria criteria) {
        for (Row r : list(tableName, criteria)) {
            r.set(columnIndex, value);
            updateRow(r);
        }
    }

    /** A data object of the table's rows that meet the criteria. */
    public DataObject getDataObject(String tableName, Criteria criteria) {
        WritableDataObject d = new WritableDataObject();
        list(tableName, criteria).forEach(d::addStored);
        return d;
    }

    /** A data object of the condition row and the rows of the tables that belong with it. */
    public DataObject getDataObject(List tableNames, Row condition) {
        WritableDataObject d = new WritableDataObject();
        for (Object t : tableNames) {
            if (condition != null && t.equals(condition.getTableName())) {
                d.addStored(condition);
            } else {
                list((String) t, condition).forEach(d::addStored);
            }
        }
        return d;
    }

    public void sortRows(String tableName, com.adventnet.ds.query.SortColumn... sortColumns) {
        List<Row> list = tables.get(tableName);
        if (list == null) {
            return;
        }
        java.util.Comparator<Row> order = null;
        for (com.adventnet.ds.query.SortColumn s : sortColumns) {
            com.adventnet.ds.query.Column c = s.getColumn();
            java.util.Comparator<Row> one = (a, b) -> RowMatcher.order(value(a, c), value(b, c));
            one = s.isAscending() ? one : one.reversed();
            order = order == null ? one : order.thenComparing(one);
        }
        if (order != null) {
            list.sort(order);
        }
    }

    private static Object value(Row r, com.adventnet.ds.query.Column c) {
        return c.getColumnName() != null ? r.get(c.getColumnName()) : r.get(c.getColumnIndex());
    }

    /**
     * The writes that turn this data object into the other: its rows that are not here are added,
     * those that differ are updated, and the rows here that it lacks are deleted.
     */
    public DataObject diff(DataObject other) {
        WritableDataObject o = (WritableDataObject) other;
        WritableDataObject d = new WritableDataObject();
        for (Row r : o.allRows()) {
            Row mine = findRow(r);
            if (mine == null) {
                d.addRow(r);
            } else if (!mine.valueMap().equals(r.valueMap())) {
                d.updateRow(r);
            }
        }
        for (Row r : allRows()) {
            if (o.findRow(r) == null) {
                d.operations.add(new Object[] {DELETE, r});
            }
        }
        return d;
    }

    public void merge(DataObject other) {
        append(other);
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        return given(getFirstRow(tableName).get(columnName));
    }

    public Object getFirstValue(String tableName, int columnIndex) throws DataAccessException {
        return given(getFirstRow(tableName).get(columnIndex));
    }

    /** A new row's generated key as its value once it is given (a row's own get keeps the holder). */
    private static Object given(Object v) {
        return v instanceof com.adventnet.persistence.internal.UniqueValueHolder && ((com.adventnet.persistence.internal.UniqueValueHolder) v).getValue() != null
                ? ((com.adventnet.persistence.internal.UniqueValueHolder) v).getValue() : v;
    }

    public boolean containsTable(String tableName) {
        List<Row> list = tables.get(tableName);
        return list != null && !list.isEmpty();
    }

    public boolean isEmpty() {
        for (List<Row> list : tables.values()) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int size(String tableName) {
        List<Row> list = tables.get(tableName);
        return list == null ? 0 : list.size();
    }

    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        tables.forEach((k, v) -> {
            if (!v.isEmpty()) {
                names.add(k);
            }
        });
        return names;
    }

    /**
     * Adds the other's rows to this one (a row standing for one held here takes its place), and
     * its pending writes, so that the next update writes them too.
     */
    public void append(DataObject other) {
        if (!(other instanceof WritableDataObject) || other == this) {
            return;
        }
        WritableDataObject o = (WritableDataObject) other;
        for (Row r : o.allRows()) {
            place(r);
        }
        for (Object[] op : o.operations) {
            Row r = (Row) op[1];
            if (DELETE.equals(op[0])) {
                Row mine = findRow(r);
                if (mine != null) {
                    deleteRow(mine);
                } else {
                    operations.add(op.clone());
                }
            } else if (pending(r) == null) {
                place(r);
                operations.add(op.clone());
            }
        }
    }

    private void place(Row r) {
        Row mine = findRow(r);
        if (mine == null) {
            rows(r.getTableName()).add(r);
        } else if (mine != r) {
            List<Row> list = tables.get(r.getTableName());
            list.set(list.indexOf(mine), r);
            operations.removeIf(op -> op[1] == mine);
        }
    }

    @Override
    public Object clone() {
        try {
            WritableDataObject d = (WritableDataObject) super.clone();
            d.tables = new Tables();
            Map<Row, Row> copies = new java.util.IdentityHashMap<>();
            for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
                List<Row> list = new ArrayList<>();
                for (Row r : e.getValue()) {
                    Row c = (Row) r.clone();
                    copies.put(r, c);
                    list.add(c);
                }
                d.tables.put(e.getKey(), list);
            }
            d.operations = new ArrayList<>();
            for (Object[] op : operations) {
                Row r = copies.get((Row) op[1]);
                d.operations.add(new Object[] {op[0], r != null ? r : ((Row) op[1]).clone()});
            }
            return d;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The pending writes in order (package use: Persistence writes them). */
    List<Object[]> operations() {
        return operations;
    }

    /** All rows held, table by table. */
    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        tables.values().forEach(all::addAll);
        return all;
    }

    /** Forgets the pending writes: the rows stay, as if they were stored. */
    public void clearOperations() {
        operations.clear();
    }

    /** A row read from the database, unless an equal one is there already. */
    void addStored(Row row) {
        rows(row.getTableName()).add(row);
    }

    private List<Row> rows(String tableName) {
        return tables.computeIfAbsent(tableName, k -> new ArrayList<>());
    }

    private boolean holds(Row row) {
        List<Row> list = tables.get(row.getTableName());
        if (list != null) {
            for (Row r : list) {
                if (r == row) {
                    return true;
                }
            }
        }
        return false;
    }

    private String pending(Row row) {
        for (Object[] op : operations) {
            if (op[1] == row) {
                return (String) op[0];
            }
        }
        return null;
    }

    private List<Row> list(String tableName, Criteria criteria) {
        List<Row> all = tables.getOrDefault(tableName, Collections.emptyList());
        if (criteria == null) {
            return new ArrayList<>(all);
        }
        List<Row> found = new ArrayList<>();
        for (Row r : all) {
            Map<String, Row> m = new HashMap<>();
            m.put(tableName, r);
            if (RowMatcher.matches(criteria, m)) {
                found.add(r);
            }
        }
        return found;
    }

    private List<Row> list(String tableName, Row condition) {
        List<Row> found = new ArrayList<>();
        for (Row r : tables.getOrDefault(tableName, Collections.emptyList())) {
            if (condition == null || RowMatcher.related(r, condition)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Rows of tableName that meet the criteria and join a row of the join's other table. */
    private List<Row> list(String tableName, Criteria criteria, Join join) {
        String other = join.getBaseTableAlias().equals(tableName) ? join.getReferencedTableAlias() : join.getBaseTableAlias();
        List<Row> found = new ArrayList<>();
        for (Row r : list(tableName, criteria)) {
            for (Row o : tables.getOrDefault(other, Collections.emptyList())) {
                Map<String, Row> m = new HashMap<>();
                m.put(tableName, r);
                m.put(other, o);
                Row base = m.get(join.getBaseTableAlias());
                Row ref = m.get(join.getReferencedTableAlias());
                boolean ok = RowMatcher.matches(join.getCriteria(), m);
                String[] bc = join.getBaseTableColumns();
                for (int i = 0; ok && bc != null && i < bc.length; i++) {
                    ok = RowMatcher.equal(base.get(bc[i]), ref.get(join.getReferencedTableColumns()[i]), true);
                }
                if (ok) {
                    found.add(r);
                    break;
                }
            }
        }
        return found;
    }

    private static Row first(List<Row> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public String toString() {
        return tables.toString();
    }

    /** Rows by table name; a name read from the database's catalogue (lower case) finds the table too. */
    private static class Tables extends LinkedHashMap<String, List<Row>> {
        @Override
        public List<Row> get(Object name) {
            return getOrDefault(name, null);
        }

        @Override
        public List<Row> getOrDefault(Object name, List<Row> otherwise) {
            if (containsKey(name)) {
                return super.get(name);
            }
            for (Map.Entry<String, List<Row>> e : entrySet()) {
                if (e.getKey().equalsIgnoreCase((String) name)) {
                    return e.getValue();
                }
            }
            return otherwise;
        }
    }
}
