// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Changes the password of a database user, signed in as that user. */
public final class ChangePassword {

    private ChangePassword() {
    }

    /**
     * The statement is quoted by the database itself (format with %I and %L) from the user name and
     * password given as parameters.
     */
    public static void changePassword(DBAdapter adapter, String userName, String currentPassword, String newPassword) throws SQLException {
        String url = adapter.getDBProps().getProperty("url");
        if (url == null) {
            throw new SQLException("The database adapter has no url");
        }
        try (Connection connection = DriverManager.getConnection(url, userName, currentPassword)) {
            String alter;
            try (PreparedStatement format = connection.prepareStatement("SELECT pg_catalog.format('ALTER ROLE %I WITH PASSWORD %L', ?, ?)")) {
                format.setString(1, userName);
                format.setString(2, newPassword);
                try (ResultSet rs = format.executeQuery()) {
                    rs.next();
                    alter = rs.getString(1);
                }
            }
            try (Statement statement = connection.createStatement()) {
                statement.execute(alter);
            }
        }
    }
}
