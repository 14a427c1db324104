// Stand-in for the maker's persistence library: a column of a query, by table alias and name (or 1-based position in the table), with an optional function and alias.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Column implements Serializable, Cloneable {
    private final String tableAlias;
    private final String columnName;
    private final int columnIndex;
    private String columnAlias;
    private String function;
    private boolean distinct;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnIndex = -1;
        this.columnAlias = columnAlias;
    }

    public Column(String tableAlias, int columnIndex) {
        this.tableAlias = tableAlias;
        this.columnName = null;
        this.columnIndex = columnIndex;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    /** The name as written, or null for a column given by position (see getColumnIndex). */
    public String getColumnName() {
        return columnName;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /** The aggregate function applied (COUNT, MAX, MIN, SUM), or null. */
    public String getFunction() {
        return function;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public Column count() {
        return withFunction("COUNT");
    }

    public Column maximum() {
        return withFunction("MAX");
    }

    public Column minimum() {
        return withFunction("MIN");
    }

    public Column summation() {
        return withFunction("SUM");
    }

    public Column distinct() {
        Column c = copy();
        c.distinct = true;
        return c;
    }

    private Column withFunction(String f) {
        Column c = copy();
        c.function = f;
        return c;
    }

    private Column copy() {
        try {
            return (Column) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return java.util.Objects.equals(tableAlias, c.tableAlias) && java.util.Objects.equals(columnName, c.columnName)
                && columnIndex == c.columnIndex && java.util.Objects.equals(function, c.function) && distinct == c.distinct;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(tableAlias, columnName, columnIndex);
    }

    @Override
    public String toString() {
        String name = (tableAlias == null ? "" : tableAlias + ".") + (columnName != null ? columnName : String.valueOf(columnIndex));
        String body = distinct ? "DISTINCT " + name : name;
        return function == null ? body : function + "(" + body + ")";
    }
}
