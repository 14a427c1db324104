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

    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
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
        }
    }

    public void deleteRowsIgnoreFK(String tableName, Criteria criteria) {
        deleteRows(tableName, criteria);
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

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        return getFirstRow(tableName).get(columnName);
    }

    public Object getFirstValue(String tableName, int columnIndex) throws DataAccessException {
        return getFirstRow(tableName).get(columnIndex);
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

    /** Adds the other's rows (and its pending writes) to this one. */
    public void append(DataObject other) {
        if (!(other instanceof WritableDataObject)) {
            return;
        }
        WritableDataObject o = (WritableDataObject) other;
        for (List<Row> list : o.tables.values()) {
            for (Row r : list) {
                if (!holds(r)) {
                    rows(r.getTableName()).add(r);
                }
            }
        }
        for (Object[] op : o.operations) {
            if (pending((Row) op[1]) == null) {
                operations.add(op.clone());
            }
        }
    }

    @Override
    public Object clone() {
        try {
            WritableDataObject d = (WritableDataObject) super.clone();
            d.tables = new LinkedHashMap<>();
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

    void clearOperations() {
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
            if (condition != null && RowMatcher.related(r, condition)) {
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
}
