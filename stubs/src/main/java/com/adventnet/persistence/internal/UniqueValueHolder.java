// Stand-in for the maker's persistence library: the place of a generated key in a new Row until the database gives its value.
package com.adventnet.persistence.internal;

import java.io.Serializable;

public class UniqueValueHolder implements Serializable {
    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The generated value, or null until it is generated. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : tableName + "." + columnName + ":<new>";
    }
}
