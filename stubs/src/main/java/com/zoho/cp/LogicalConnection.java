// Stand-in for the maker's connection-pool library.
package com.zoho.cp;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A borrowed connection: every call goes to the pooled physical connection, and closing gives the
 * physical connection back to its pool. A failure that {@link #onSQLException} marks broken
 * makes the close drop the physical connection instead.
 */
public class LogicalConnection implements Connection {

    @FunctionalInterface
    private interface SqlCall<T> {
        T apply(Connection connection) throws SQLException;
    }

    @FunctionalInterface
    private interface SqlRun {
        void apply(Connection connection) throws SQLException;
    }

    private final ConnectionDetail connectionDetail;
    private volatile boolean closed;
    private volatile boolean broken;

    public LogicalConnection(ConnectionDetail connectionDetail) {
        this.connectionDetail = connectionDetail;
    }

    protected ConnectionDetail getConnectionDetail() {
        return connectionDetail;
    }

    /** Called with each failure of the physical connection before it is thrown on. */
    protected void onSQLException(SQLException e) {
    }

    /** The physical connection will be dropped, not given back, when this one closes. */
    protected void markBroken() {
        broken = true;
    }

    private Connection physical() throws SQLException {
        if (closed) {
            throw new SQLException("The connection is closed");
        }
        return connectionDetail.getConnection();
    }

    private <T> T call(SqlCall<T> call) throws SQLException {
        try {
            return call.apply(physical());
        } catch (SQLException e) {
            onSQLException(e);
            throw e;
        }
    }

    private void run(SqlRun run) throws SQLException {
        call(c -> {
            run.apply(c);
            return null;
        });
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        if (broken) {
            connectionDetail.invalidate();
        } else {
            connectionDetail.release();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Statement createStatement() throws SQLException {
        return call(c -> c.createStatement());
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return call(c -> c.prepareStatement(sql));
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return call(c -> c.prepareCall(sql));
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return call(c -> c.nativeSQL(sql));
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        run(c -> c.setAutoCommit(autoCommit));
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return call(c -> c.getAutoCommit());
    }

    @Override
    public void commit() throws SQLException {
        run(c -> c.commit());
    }

    @Override
    public void rollback() throws SQLException {
        run(c -> c.rollback());
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return call(c -> c.getMetaData());
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        run(c -> c.setReadOnly(readOnly));
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return call(c -> c.isReadOnly());
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        run(c -> c.setCatalog(catalog));
    }

    @Override
    public String getCatalog() throws SQLException {
        return call(c -> c.getCatalog());
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        run(c -> c.setTransactionIsolation(level));
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return call(c -> c.getTransactionIsolation());
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return call(c -> c.getWarnings());
    }

    @Override
    public void clearWarnings() throws SQLException {
        run(c -> c.clearWarnings());
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return call(c -> c.createStatement(resultSetType, resultSetConcurrency));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return call(c -> c.prepareStatement(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return call(c -> c.prepareCall(sql, resultSetType, resultSetConcurrency));
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return call(c -> c.getTypeMap());
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        run(c -> c.setTypeMap(map));
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        run(c -> c.setHoldability(holdability));
    }

    @Override
    public int getHoldability() throws SQLException {
        return call(c -> c.getHoldability());
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return call(c -> c.setSavepoint());
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return call(c -> c.setSavepoint(name));
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        run(c -> c.rollback(savepoint));
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        run(c -> c.releaseSavepoint(savepoint));
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return call(c -> c.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return call(c -> c.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return call(c -> c.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return call(c -> c.prepareStatement(sql, autoGeneratedKeys));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return call(c -> c.prepareStatement(sql, columnIndexes));
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return call(c -> c.prepareStatement(sql, columnNames));
    }

    @Override
    public Clob createClob() throws SQLException {
        return call(c -> c.createClob());
    }

    @Override
    public Blob createBlob() throws SQLException {
        return call(c -> c.createBlob());
    }

    @Override
    public NClob createNClob() throws SQLException {
        return call(c -> c.createNClob());
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return call(c -> c.createSQLXML());
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return call(c -> c.isValid(timeout));
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return call(c -> c.getClientInfo(name));
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return call(c -> c.getClientInfo());
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return call(c -> c.createArrayOf(typeName, elements));
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return call(c -> c.createStruct(typeName, attributes));
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        run(c -> c.setSchema(schema));
    }

    @Override
    public String getSchema() throws SQLException {
        return call(c -> c.getSchema());
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        run(c -> c.abort(executor));
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        run(c -> c.setNetworkTimeout(executor, milliseconds));
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return call(c -> c.getNetworkTimeout());
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        try {
            physical().setClientInfo(name, value);
        } catch (SQLClientInfoException e) {
            throw e;
        } catch (SQLException e) {
            throw new SQLClientInfoException(new HashMap<String, ClientInfoStatus>(), e);
        }
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        try {
            physical().setClientInfo(properties);
        } catch (SQLClientInfoException e) {
            throw e;
        } catch (SQLException e) {
            throw new SQLClientInfoException(new HashMap<String, ClientInfoStatus>(), e);
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return physical().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || physical().isWrapperFor(iface);
    }
}
