package com.adventnet.zoho.db.database;

import java.sql.Connection;
import java.util.Properties;

public class GetConnection {
    public GetConnection(String name, Properties properties) {
        throw new UnsupportedOperationException("GetConnection constructor not written yet");
    }

    public Connection getConnection() {
        throw new UnsupportedOperationException("GetConnection.getConnection not written yet");
    }

    public Exception getException() {
        throw new UnsupportedOperationException("GetConnection.getException not written yet");
    }
}
