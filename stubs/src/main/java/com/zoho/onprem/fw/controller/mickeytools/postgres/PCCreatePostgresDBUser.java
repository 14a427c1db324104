// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.mickeytools.postgres;

import com.zoho.onprem.fw.cp.rdb.DBParams;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Command-line tool: creates the server's database user (the user and password of
 * conf/database_params.conf) when PostgreSQL has none of that name, and makes it the owner of the
 * server's database. It signs in as an administrator: arguments admin user (default postgres) and
 * admin password.
 */
public class PCCreatePostgresDBUser {

    public static void main(String[] args) throws Exception {
        DBParams params = DBParams.getWithDefaultDS();
        String adminUser = args.length > 0 ? args[0] : "postgres";
        String adminPassword = args.length > 1 ? args[1] : null;
        try (Connection connection = DriverManager.getConnection(params.getURL(), adminUser, adminPassword)) {
            createUser(connection, params.getUsername(), params.getPassword());
        }
    }

    static void createUser(Connection connection, String user, String password) throws SQLException {
        boolean exists;
        try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?")) {
            ps.setString(1, user);
            try (ResultSet rs = ps.executeQuery()) {
                exists = rs.next();
            }
        }
        if (!exists) {
            execute(connection, "SELECT pg_catalog.format('CREATE ROLE %I LOGIN PASSWORD %L', ?, ?)", user, password);
        }
        execute(connection, "SELECT pg_catalog.format('ALTER DATABASE %I OWNER TO %I', current_database(), ?)", user);
    }

    /** The statement is built by the database (format with %I and %L) from the values given as parameters. */
    private static void execute(Connection connection, String formatQuery, String... values) throws SQLException {
        String sql;
        try (PreparedStatement format = connection.prepareStatement(formatQuery)) {
            for (int i = 0; i < values.length; i++) {
                format.setString(i + 1, values[i]);
            }
            try (ResultSet rs = format.executeQuery()) {
                rs.next();
                sql = rs.getString(1);
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
