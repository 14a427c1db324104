// Stand-in for the maker's connection-pool library.
package com.zoho.cp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens connections with the JDBC URL, user name and password of the database properties
 * ("url", "username", "password"; "drivername" loads a driver class first when given).
 */
public class ConnectionCreator extends ConnectionFactory {

    private String url;
    private final Properties credentials = new Properties();

    public void initialize(Properties dbProps) throws Exception {
        url = dbProps.getProperty("url");
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("The database properties have no url");
        }
        url = url.trim();
        String driver = dbProps.getProperty("drivername");
        if (driver != null && !driver.trim().isEmpty()) {
            Class.forName(driver.trim());
        }
        if (dbProps.getProperty("username") != null) {
            credentials.setProperty("user", dbProps.getProperty("username"));
        }
        if (dbProps.getProperty("password") != null) {
            credentials.setProperty("password", dbProps.getProperty("password"));
        }
    }

    @Override
    public Connection createConnection() throws SQLException {
        if (url == null) {
            throw new SQLException("The connection creator is not initialized");
        }
        return DriverManager.getConnection(url, credentials);
    }

    /** The host part of the URL, e.g. "10.0.0.5" of "jdbc:postgresql://10.0.0.5:5432/db". */
    @Override
    public String getDBIp() {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("//");
        if (start < 0) {
            return url;
        }
        String rest = url.substring(start + 2);
        int end = 0;
        while (end < rest.length() && "/;?".indexOf(rest.charAt(end)) < 0) {
            end++;
        }
        String hostPort = rest.substring(0, end);
        int colon = hostPort.lastIndexOf(':');
        return colon > 0 && hostPort.indexOf(']') < colon ? hostPort.substring(0, colon) : hostPort;
    }
}
