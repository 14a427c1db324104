// Stand-in for the maker's persistence library: turns a value read from text (XML, JSON) into the Java type of its column in the database.
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.math.BigDecimal;

public final class ColumnValues {
    private ColumnValues() {
    }

    /** The value as its column's type holds it; kept as it is when the column is unknown or the value is null. */
    public static Object convert(String tableName, String columnName, Object value) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        if (cd == null || value == null) {
            return value;
        }
        String s = value.toString();
        switch (cd.getDataType()) {
            case "BIGINT":
                return Long.valueOf(s);
            case "INTEGER":
                return Integer.valueOf(s);
            case "BOOLEAN":
                return Boolean.valueOf(s);
            case "FLOAT":
                return Float.valueOf(s);
            case "DOUBLE":
                return Double.valueOf(s);
            case "DECIMAL":
                return new BigDecimal(s);
            case "CHAR":
                return s;
            default:
                return value;
        }
    }
}
