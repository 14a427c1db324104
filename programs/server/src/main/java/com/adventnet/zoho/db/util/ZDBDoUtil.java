package com.adventnet.zoho.db.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Lookups inside a DataObject already read: rows by the value of one column, and the values of one column. */
public class ZDBDoUtil {

    /** The first row of the table whose column (by index) holds the value; null if none. */
    public static Row getFirstRow(String tableName, int colIdx, Object value, DataObject dobj) throws DataAccessException {
        if (dobj == null || !dobj.containsTable(tableName)) {
            return null;
        }
        Iterator<Row> it = dobj.getRows(tableName);
        while (it.hasNext()) {
            Row row = it.next();
            if (matches(row.get(colIdx), value)) {
                return row;
            }
        }
        return null;
    }

    /** All rows of the table whose column (by index) holds the value, in the DataObject's order. */
    public static List<Row> getAllRowsWithVal(String tableName, int colIdx, Object value, DataObject dobj) throws DataAccessException {
        List<Row> rows = new ArrayList<>();
        if (dobj == null || !dobj.containsTable(tableName)) {
            return rows;
        }
        Iterator<Row> it = dobj.getRows(tableName);
        while (it.hasNext()) {
            Row row = it.next();
            if (matches(row.get(colIdx), value)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The values of one column (by index) of every row of the table. */
    public static <T> List<T> getValList(DataObject dobj, String tableName, int colIdx) throws DataAccessException {
        if (dobj == null || !dobj.containsTable(tableName)) {
            return new ArrayList<>();
        }
        return getValListFromIterator(dobj.getRows(tableName), colIdx);
    }

    /** The values of one column (by index) of the rows the iterator gives. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getValListFromIterator(Iterator<Row> rows, int colIdx) {
        List<T> values = new ArrayList<>();
        while (rows != null && rows.hasNext()) {
            values.add((T) rows.next().get(colIdx));
        }
        return values;
    }

    private static boolean matches(Object stored, Object value) {
        if (stored == null || value == null) {
            return stored == value;
        }
        return stored.equals(value) || stored.toString().equals(value.toString());
    }
}
