// Stand-in for the maker's persistence library: one row of a table, its values by column name or 1-based position (the table's column order in the database).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class Row implements Serializable, Cloneable {
    private String tableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** The values as read from the database (null for a new row): an update finds the stored row by them. */
    private LinkedHashMap<String, Object> originalValues;

    /** A new row; each column the database generates holds a UniqueValueHolder until the row is added. */
    public Row(String tableName) {
        this.tableName = tableName;
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td != null) {
            for (ColumnDefinition cd : td.getColumnList()) {
                if (cd.getUniqueValueGeneration() != null) {
                    values.put(cd.getColumnName(), new UniqueValueHolder(tableName, cd.getColumnName()));
                }
            }
        }
    }

    /** A row of no table yet (a placeholder that callers replace). */
    public Row() {
    }

    /** A row read from the database. */
    Row(String tableName, LinkedHashMap<String, Object> stored) {
        this.tableName = tableName;
        this.values = stored;
        this.originalValues = new LinkedHashMap<>(stored);
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(key(columnName));
    }

    public Object get(int columnIndex) {
        return get(columnName(columnIndex));
    }

    public String getString(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v.toString();
    }

    public String getString(int columnIndex) {
        return getString(columnName(columnIndex));
    }

    public Long getLong(String columnName) {
        Object v = plain(get(columnName));
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Long getLong(int columnIndex) {
        return getLong(columnName(columnIndex));
    }

    public Integer getInt(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    public Integer getInt(int columnIndex) {
        return getInt(columnName(columnIndex));
    }

    public Long getAsLong(int columnIndex) {
        return getLong(columnIndex);
    }

    public Integer getAsInt(int columnIndex) {
        return getInt(columnIndex);
    }

    public Boolean getBoolean(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
    }

    public Boolean getBoolean(int columnIndex) {
        return getBoolean(columnName(columnIndex));
    }

    public java.sql.Timestamp getTimestamp(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime())
                : v instanceof Number ? new java.sql.Timestamp(((Number) v).longValue()) : java.sql.Timestamp.valueOf(v.toString());
    }

    public java.sql.Timestamp getTimestamp(int columnIndex) {
        return getTimestamp(columnName(columnIndex));
    }

    /** The value as the given type (a number widened or narrowed to it), or null. */
    public <T> T getObject(String columnName, Class<T> type) {
        Object v = plain(get(columnName));
        if (v instanceof Number && type == Long.class) {
            v = ((Number) v).longValue();
        } else if (v instanceof Number && type == Integer.class) {
            v = ((Number) v).intValue();
        }
        return type.cast(v);
    }

    private static Object plain(Object v) {
        return v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
    }

    public void set(String columnName, Object value) {
        values.put(key(columnName), value);
    }

    public void set(int columnIndex, Object value) {
        set(columnName(columnIndex), value);
    }

    public Object getOriginalValue(String columnName) {
        return originalValues == null ? null : originalValues.get(key(columnName));
    }

    public Object getOriginalValue(int columnIndex) {
        return getOriginalValue(columnName(columnIndex));
    }

    /** The table's columns in order (the columns the row holds when the table is not in the database). */
    public List<String> getColumns() {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        return td != null ? td.getColumnNames() : new ArrayList<>(values.keySet());
    }

    /** The values in the order of getColumns(). */
    public List<Object> getValues() {
        List<Object> list = new ArrayList<>();
        for (String c : getColumns()) {
            list.add(values.get(c));
        }
        return list;
    }

    /** The values under lower-case column names. */
    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue() instanceof UniqueValueHolder ? ((UniqueValueHolder) e.getValue()).getValue() : e.getValue();
            json.put(e.getKey().toLowerCase(), v == null ? JSONObject.NULL : v);
        }
        return json;
    }

    /** The values the row holds, by column (package use: writes). */
    Map<String, Object> valueMap() {
        return values;
    }

    Map<String, Object> originalMap() {
        return originalValues;
    }

    /** After a write: the values now stored. */
    void stored() {
        originalValues = new LinkedHashMap<>(values);
    }

    private String key(String columnName) {
        if (values.containsKey(columnName)) {
            return columnName;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(columnName)) {
                return k;
            }
        }
        return columnName;
    }

    private String columnName(int columnIndex) {
        List<String> names = getColumns();
        if (columnIndex < 1 || columnIndex > names.size()) {
            throw new IllegalArgumentException("No column " + columnIndex + " in table " + tableName);
        }
        return names.get(columnIndex - 1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            Row r = (Row) super.clone();
            r.values = (LinkedHashMap<String, Object>) values.clone();
            r.originalValues = originalValues == null ? null : (LinkedHashMap<String, Object>) originalValues.clone();
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
