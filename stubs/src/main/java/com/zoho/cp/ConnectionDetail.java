// Stand-in for the maker's connection-pool library.
package com.zoho.cp;

import java.sql.Connection;
import java.sql.SQLException;

/** A physical connection lent out by a pool; releasing it gives it back, invalidating it drops it. */
public class ConnectionDetail {

    private final Connection connection;
    private final ConnectionPool pool;

    public ConnectionDetail(Connection connection, ConnectionPool pool) {
        this.connection = connection;
        this.pool = pool;
    }

    protected ConnectionDetail(Connection connection) {
        this(connection, null);
    }

    public Connection getConnection() {
        return connection;
    }

    public void release() throws SQLException {
        if (pool != null) {
            pool.returnConnection(this);
        } else {
            connection.close();
        }
    }

    public void invalidate() throws SQLException {
        if (pool != null) {
            pool.removeConnection(this);
        } else {
            connection.close();
        }
    }
}
