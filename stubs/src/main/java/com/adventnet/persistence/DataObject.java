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

    void deleteRows(String tableName, Row condition) throws DataAccessException;

    void deleteRowsIgnoreFK(String tableName, Row condition) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row condition) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Row condition) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Row getFirstRow(String tableName, Row condition) throws DataAccessException;

    Row findRow(Row row) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    Object getValue(String tableName, String columnName, Row condition) throws DataAccessException;

    Object getValue(String tableName, int columnIndex, Row condition) throws DataAccessException;

    Iterator get(String tableName, String columnName) throws DataAccessException;

    Iterator get(String tableName, int columnIndex) throws DataAccessException;

    void set(String tableName, String columnName, Object value) throws DataAccessException;

    void set(String tableName, int columnIndex, Object value) throws DataAccessException;

    void set(String tableName, int columnIndex, Object value, Criteria criteria) throws DataAccessException;

    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    DataObject getDataObject(List tableNames, Row condition) throws DataAccessException;

    void sortRows(String tableName, com.adventnet.ds.query.SortColumn... sortColumns) throws DataAccessException;

    DataObject diff(DataObject other) throws DataAccessException;

    void merge(DataObject other) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

    boolean containsTable(String tableName) throws DataAccessException;

    boolean isEmpty() throws DataAccessException;

    int size(String tableName) throws DataAccessException;

    List<String> getTableNames() throws DataAccessException;

    void append(DataObject other) throws DataAccessException;

    Object clone();
}
