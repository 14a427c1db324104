// Stand-in for the maker's connection-pool library.
package com.zoho.cp;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * A data source whose connections take part in the transaction of the calling thread: inside a
 * transaction every call gets the same pooled connection with auto-commit off, committed or
 * rolled back and given back when the transaction completes. Outside one a connection is lent as
 * it is.
 */
public class TxDataSource implements DataSource {

    private final ConnectionPool pool;
    private final TransactionManager txManager;
    private final Map<Transaction, ConnectionDetail> enlisted = new ConcurrentHashMap<>();
    private PrintWriter logWriter;
    private int loginTimeout;

    public TxDataSource(ConnectionPool pool, TransactionManager txManager) {
        this.pool = pool;
        this.txManager = txManager;
    }

    public TransactionManager getTxManager() {
        return txManager;
    }

    private ConnectionDetail getConnDetailFromPool() throws Exception {
        return pool.getConnectionDetail();
    }

    @Override
    public Connection getConnection() throws SQLException {
        try {
            Transaction txn = txManager.getStatus() == Status.STATUS_ACTIVE ? txManager.getTransaction() : null;
            if (txn == null) {
                return new LogicalConnection(getConnDetailFromPool());
            }
            ConnectionDetail detail = enlisted.get(txn);
            if (detail == null) {
                ConnectionDetail pooled = getConnDetailFromPool();
                pooled.getConnection().setAutoCommit(false);
                txn.registerSynchronization(new Completion(txn, pooled));
                enlisted.put(txn, pooled);
                detail = pooled;
            }
            return new LogicalConnection(new ConnectionDetail(detail.getConnection()) {
                @Override
                public void release() {
                    // given back when the transaction completes
                }

                @Override
                public void invalidate() {
                    // dropped when the transaction completes
                }
            });
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("Unable to get a connection", e);
        }
    }

    private final class Completion implements Synchronization {
        private final Transaction txn;
        private final ConnectionDetail detail;

        Completion(Transaction txn, ConnectionDetail detail) {
            this.txn = txn;
            this.detail = detail;
        }

        @Override
        public void beforeCompletion() {
        }

        @Override
        public void afterCompletion(int status) {
            enlisted.remove(txn);
            try {
                Connection connection = detail.getConnection();
                if (status == Status.STATUS_COMMITTED) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
                connection.setAutoCommit(true);
                detail.release();
            } catch (SQLException e) {
                try {
                    detail.invalidate();
                } catch (SQLException ignored) {
                    // the connection is dropped either way
                }
                throw new IllegalStateException("Completing the transaction's connection failed", e);
            }
        }
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        throw new SQLFeatureNotSupportedException("Connections use the pool's credentials");
    }

    @Override
    public PrintWriter getLogWriter() {
        return logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        this.logWriter = out;
    }

    @Override
    public void setLoginTimeout(int seconds) {
        this.loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() {
        return loginTimeout;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(TxDataSource.class.getName());
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
