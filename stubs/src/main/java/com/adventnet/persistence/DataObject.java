// Stand-in for the maker's persistence library: rows of one or more tables, held in memory with the adds, updates and deletes still to be written.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable {
    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRowIgnoreFK(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    void deleteRowsIgnoreFK(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row condition) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Row condition) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

    boolean containsTable(String tableName) throws DataAccessException;

    boolean isEmpty() throws DataAccessException;

    int size(String tableName) throws DataAccessException;

    List<String> getTableNames() throws DataAccessException;

    void append(DataObject other) throws DataAccessException;

    Object clone();
}
