// Stand-in for the maker's persistence library: a table of a query, by name and optional alias.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable, Cloneable {
    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && tableName.equals(((Table) o).tableName) && tableAlias.equals(((Table) o).tableAlias);
    }

    @Override
    public int hashCode() {
        return tableAlias.hashCode();
    }

    @Override
    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
