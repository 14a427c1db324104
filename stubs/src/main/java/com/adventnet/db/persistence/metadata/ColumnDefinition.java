// Stand-in for the maker's persistence library: a column of a table as the database describes it.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Serializable, Cloneable {
    private String tableName;
    private String columnName;
    private String dataType;
    private int maxLength;
    private boolean nullable = true;
    private Object defaultValue;
    private String uniqueValueGeneration;
    private Long columnID;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /** The type: CHAR, INTEGER, BIGINT, BOOLEAN, FLOAT, DOUBLE, DECIMAL, DATE, TIMESTAMP, BLOB or the database's own name. */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The name of the generator that fills the column ("TABLE.COLUMN"), or null when the caller gives its values. */
    public String getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(String uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    public Long getColumnID() {
        return columnID;
    }

    public void setColumnID(Long columnID) {
        this.columnID = columnID;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + "." + columnName + " " + dataType;
    }
}
