// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha.db;

import com.zoho.mickey.ha.HAConfig;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

/** PostgreSQL helpers of database HA. */
public final class DataBaseHAUtil {

    private DataBaseHAUtil() {
    }

    /** The marker that records the address of the node whose database served as the primary last. */
    static Path lastMasterFile() {
        return Paths.get(System.getProperty("server.home", System.getProperty("user.dir")), "conf", "ha", "last_master");
    }

    /** A connection from database properties (url, username, password). */
    public static Connection getConnection(Properties dbProps) throws SQLException {
        return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
    }

    public static void dropReplicationSlot(Connection connection, String slotName) throws SQLException {
        try (Connection c = connection;
             PreparedStatement ps = c.prepareStatement("SELECT pg_drop_replication_slot(slot_name) FROM pg_replication_slots WHERE slot_name = ?")) {
            ps.setString(1, slotName);
            ps.execute();
        }
    }

    /** True when this node's database was the primary the last time a primary ran here. */
    public static boolean hasCurrentDBServedAsLastMaster(HAConfig config) throws Exception {
        Path marker = lastMasterFile();
        return Files.exists(marker) && Files.readString(marker).trim().equals(config.ipaddr());
    }
}
