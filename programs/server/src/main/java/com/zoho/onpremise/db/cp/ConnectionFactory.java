package com.zoho.onpremise.db.cp;

import com.zoho.cp.ConnectionCreator;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Makes, checks and destroys the physical connections of the non-transactional pool; the
 * connections themselves come from the creator.
 */
public class ConnectionFactory {

    private static final int VALIDATION_TIMEOUT_SECONDS = 2;

    private final ConnectionCreator creator;

    public ConnectionFactory(ConnectionCreator creator) {
        this.creator = creator;
    }

    public Connection makeObject() throws SQLException {
        return creator.createConnection();
    }

    public boolean validateObject(Connection connection) {
        try {
            return !connection.isClosed() && connection.isValid(VALIDATION_TIMEOUT_SECONDS);
        } catch (SQLException e) {
            return false;
        }
    }

    public void destroyObject(Connection connection) throws SQLException {
        connection.close();
    }

    public String getDBIp() {
        return creator.getDBIp();
    }
}
