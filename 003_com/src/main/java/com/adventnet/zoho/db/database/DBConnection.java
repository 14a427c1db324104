package com.adventnet.zoho.db.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A connection to a user's database for an import (directly or through an SSH tunnel). Closing it
 * also releases what subclasses opened for it (connectionClosed).
 */
public class DBConnection {
    private static final ExecutorService ABORTER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "DBConnectionAborter"); // No I18N
        t.setDaemon(true);
        return t;
    });

    protected Connection dbConn;

    public Statement createStatement() throws SQLException {
        return dbConn.createStatement();
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        dbConn.setAutoCommit(autoCommit);
    }

    /** Calls to the database that wait longer than the time (ms) fail. */
    public void setNetworkTimeout(int milliseconds, int dbType) throws SQLException {
        dbConn.setNetworkTimeout(ABORTER, milliseconds);
    }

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
}
