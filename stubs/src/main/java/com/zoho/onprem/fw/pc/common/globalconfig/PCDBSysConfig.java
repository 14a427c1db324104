// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.globalconfig;

import com.zoho.onprem.fw.cp.rdb.DBParams;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Settings of the distribution kept in its database (table PCDBSysConfig: name, value, time of the
 * change), so that every node and every restart sees them.
 */
public final class PCDBSysConfig {

    private static final PCDBSysConfig INSTANCE = new PCDBSysConfig();
    private volatile boolean tableChecked;

    private PCDBSysConfig() {
    }

    public static PCDBSysConfig getINSTANCE() {
        return INSTANCE;
    }

    /** The stored value; null when the setting was never set. */
    public String getSystemConfigValue(String name) throws SQLException {
        try (Connection connection = connect();
             PreparedStatement ps = connection.prepareStatement("SELECT CONFIG_VALUE FROM PCDBSysConfig WHERE CONFIG_NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Stores the value with the time of the change (milliseconds, as text). */
    public void setSystemConfigValue(String name, String value, String modifiedTime) throws SQLException {
        try (Connection connection = connect();
             PreparedStatement ps = connection.prepareStatement("INSERT INTO PCDBSysConfig (CONFIG_NAME, CONFIG_VALUE, MODIFIED_TIME) VALUES (?, ?, ?) "
                     + "ON CONFLICT (CONFIG_NAME) DO UPDATE SET CONFIG_VALUE = EXCLUDED.CONFIG_VALUE, MODIFIED_TIME = EXCLUDED.MODIFIED_TIME")) {
            ps.setString(1, name);
            ps.setString(2, value);
            ps.setLong(3, Long.parseLong(modifiedTime));
            ps.executeUpdate();
        }
    }

    /** Creates the table when the database has none yet. */
    public void createTable() throws SQLException {
        try (Connection connection = open(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS PCDBSysConfig (CONFIG_NAME VARCHAR(255) PRIMARY KEY, CONFIG_VALUE TEXT, MODIFIED_TIME BIGINT)");
        }
        tableChecked = true;
    }

    private Connection connect() throws SQLException {
        if (!tableChecked) {
            createTable();
        }
        return open();
    }

    private static Connection open() throws SQLException {
        DBParams params = DBParams.getWithDefaultDS();
        return DriverManager.getConnection(params.getURL(), params.getUsername(), params.getPassword());
    }
}
