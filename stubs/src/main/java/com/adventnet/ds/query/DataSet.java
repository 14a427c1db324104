// Stand-in for the maker's persistence library: a cursor over a select's rows (1-based positions or column labels); close() ends it, not the connection.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {
    private final Statement statement;
    private final ResultSet resultSet;
    private final boolean asStrings;

    public DataSet(Statement statement, ResultSet resultSet, boolean asStrings) {
        this.statement = statement;
        this.resultSet = resultSet;
        this.asStrings = asStrings;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(int columnIndex) throws SQLException {
        return asStrings ? resultSet.getString(columnIndex) : QuerySQL.read(resultSet, columnIndex);
    }

    public Object getValue(String columnLabel) throws SQLException {
        return getValue(resultSet.findColumn(columnLabel));
    }

    public String getAsString(int columnIndex) throws SQLException {
        return resultSet.getString(columnIndex);
    }

    public String getAsString(String columnLabel) throws SQLException {
        return resultSet.getString(columnLabel);
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public String getColumnName(int columnIndex) throws SQLException {
        return resultSet.getMetaData().getColumnLabel(columnIndex);
    }

    /** The remaining rows, each as a Row of no table holding the values under their column labels. */
    public java.util.stream.Stream<com.adventnet.persistence.Row> stream() throws SQLException {
        java.util.List<com.adventnet.persistence.Row> rows = new java.util.ArrayList<>();
        int count = getColumnCount();
        while (next()) {
            com.adventnet.persistence.Row row = new com.adventnet.persistence.Row((String) null);
            for (int i = 1; i <= count; i++) {
                row.set(getColumnName(i), getValue(i));
            }
            rows.add(row);
        }
        return rows.stream();
    }

    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            statement.close();
        }
    }
}
