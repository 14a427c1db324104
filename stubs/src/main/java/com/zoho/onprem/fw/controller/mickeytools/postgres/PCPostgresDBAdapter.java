// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.mickeytools.postgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Creates the PostgreSQL extensions the server needs (property "extensions", comma-separated),
 * in the schema of property "extension.schema" when it is set. A failure is thrown as an
 * IllegalStateException whose cause wraps the database's error.
 */
public class PCPostgresDBAdapter {

    private Properties props = new Properties();

    public void initialize(Properties props) {
        this.props = props;
    }

    public void checkAndCreatePostgresExtensions(Connection conn) {
        String schema = props.getProperty("extension.schema");
        for (String extension : props.getProperty("extensions", "").split(",")) {
            extension = extension.trim();
            if (extension.isEmpty()) {
                continue;
            }
            try {
                if (!isInstalled(conn, extension)) {
                    if (schema != null) {
                        execute(conn, "CREATE SCHEMA IF NOT EXISTS %I", schema);
                        execute(conn, "CREATE EXTENSION IF NOT EXISTS %I SCHEMA %I", extension, schema);
                    } else {
                        execute(conn, "CREATE EXTENSION IF NOT EXISTS %I", extension);
                    }
                }
            } catch (SQLException e) {
                String message = "Unable to create the extension " + extension;
                throw new IllegalStateException(message, new SQLException(message, e));
            }
        }
    }

    private static boolean isInstalled(Connection conn, String extension) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM pg_extension WHERE extname = ?")) {
            ps.setString(1, extension);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Runs a statement whose identifiers the database quotes itself (format with %I). */
    private static void execute(Connection conn, String template, String... identifiers) throws SQLException {
        StringBuilder call = new StringBuilder("SELECT pg_catalog.format(?");
        for (int i = 0; i < identifiers.length; i++) {
            call.append(", ?");
        }
        String sql;
        try (PreparedStatement format = conn.prepareStatement(call.append(")").toString())) {
            format.setString(1, template);
            for (int i = 0; i < identifiers.length; i++) {
                format.setString(i + 2, identifiers[i]);
            }
            try (ResultSet rs = format.executeQuery()) {
                rs.next();
                sql = rs.getString(1);
            }
        }
        try (Statement statement = conn.createStatement()) {
            statement.execute(sql);
        }
    }
}
