package com.adventnet.zoho.db.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Opens a JDBC connection in its own thread, so that the opener can stop waiting after a time.
 * The waiting thread holds this object's monitor and is notified when the attempt ends.
 */
public class GetConnection implements Runnable {
    private final String url;
    private final Properties props;
    private volatile Connection connection;
    private volatile Exception exception;

    public GetConnection(String url, Properties props) {
        this.url = url;
        this.props = props;
    }

    @Override
    public void run() {
        try {
            connection = DriverManager.getConnection(url, props);
        } catch (Exception e) {
            exception = e;
        }
        synchronized (this) {
            notifyAll();
        }
    }

    /** The connection, or null while (or when) it could not be opened. */
    public Connection getConnection() {
        return connection;
    }

    public Exception getException() {
        return exception;
    }
}
