// Stand-in for the maker's persistence library: a table's columns (in order), primary key, foreign keys and indexes.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Serializable {
    private String tableName;
    private Long tableID;
    private final List<ColumnDefinition> columnList = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private final List<ForeignKeyDefinition> foreignKeyList = new ArrayList<>();
    private final List<IndexDefinition> indexes = new ArrayList<>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Long getTableID() {
        return tableID;
    }

    public void setTableID(Long tableID) {
        this.tableID = tableID;
    }

    public List<ColumnDefinition> getColumnList() {
        return columnList;
    }

    public void addColumnDefinition(ColumnDefinition column) {
        columnList.add(column);
    }

    public int columnCount() {
        return columnList.size();
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition c : columnList) {
            names.add(c.getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition c : columnList) {
            if (c.getColumnName().equals(columnName)) {
                return c;
            }
        }
        return null;
    }

    public String getColumnType(String columnName) {
        ColumnDefinition c = getColumnDefinitionByName(columnName);
        return c == null ? null : c.getDataType();
    }

    public void removeColumnDefinition(String columnName) {
        columnList.remove(getColumnDefinitionByName(columnName));
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeyList;
    }

    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        foreignKeyList.add(foreignKey);
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }

    public void addIndex(IndexDefinition index) {
        indexes.add(index);
    }

    public IndexDefinition removeIndex(String indexName) {
        for (IndexDefinition i : indexes) {
            if (i.getName().equals(indexName)) {
                indexes.remove(i);
                return i;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return tableName + columnList;
    }
}
