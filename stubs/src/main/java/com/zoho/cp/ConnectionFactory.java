// Stand-in for the maker's connection-pool library.
package com.zoho.cp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Opens the physical connections of a pool to one database. */
public abstract class ConnectionFactory {

    private static final Logger LOGGER = Logger.getLogger(ConnectionFactory.class.getName());

    public abstract Connection createConnection() throws SQLException;

    /** The host of the database that the connections go to. */
    public abstract String getDBIp();

    /** Called when a connection could not be had. */
    public void handleOnConnectException(SQLException e) {
        LOGGER.log(Level.WARNING, "Unable to connect to the database at " + getDBIp(), e);
    }
}
