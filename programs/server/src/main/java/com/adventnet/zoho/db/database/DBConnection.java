package com.adventnet.zoho.db.database;

import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A connection to a user's database for an import (directly or through an SSH tunnel). Closing it
 * also releases what subclasses opened for it (connectionClosed). Other calls go to the JDBC connection.
 */
public class DBConnection implements Connection {
    private static final ExecutorService ABORTER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "DBConnectionAborter"); // No I18N
        t.setDaemon(true);
        return t;
    });

    protected Connection dbConn;

    @Override
    public Statement createStatement() throws SQLException {
        return dbConn.createStatement();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        dbConn.setAutoCommit(autoCommit);
    }

    /** Calls to the database that wait longer than the time (ms) fail. */
    public void setNetworkTimeout(int milliseconds, int dbType) throws SQLException {
        dbConn.setNetworkTimeout(ABORTER, milliseconds);
    }

    @Override
    public void close() throws SQLException {
        try {
            if (dbConn != null) {
                dbConn.close();
            }
        } finally {
            connectionClosed();
        }
    }

    /** Releases what the subclass opened for the connection. */
    protected void connectionClosed() {
    }

    /** Ends the connection at once, while a statement may still run on it. */
    public void killConnection() {
        try {
            if (dbConn != null) {
                dbConn.abort(ABORTER);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the running statement; a subclass that can do so says so in cancelStatementImplented. */
    public void cancelStatement() {
        killConnection();
    }

    public boolean cancelStatementImplented() {
        return false;
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return dbConn.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return dbConn.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return dbConn.nativeSQL(sql);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return dbConn.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        dbConn.commit();
    }

    @Override
    public void rollback() throws SQLException {
        dbConn.rollback();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return dbConn.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return dbConn.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        dbConn.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return dbConn.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        dbConn.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return dbConn.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        dbConn.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return dbConn.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return dbConn.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        dbConn.clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return dbConn.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return dbConn.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return dbConn.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return dbConn.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        dbConn.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        dbConn.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return dbConn.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return dbConn.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return dbConn.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        dbConn.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        dbConn.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return dbConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return dbConn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return dbConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return dbConn.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return dbConn.prepareStatement(sql, columnIndexes);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return dbConn.prepareStatement(sql, columnNames);
    }

    @Override
    public Clob createClob() throws SQLException {
        return dbConn.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return dbConn.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return dbConn.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return dbConn.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return dbConn.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        dbConn.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        dbConn.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return dbConn.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return dbConn.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return dbConn.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return dbConn.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        dbConn.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return dbConn.getSchema();
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        dbConn.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        dbConn.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return dbConn.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return dbConn.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return dbConn.isWrapperFor(iface);
    }
}
