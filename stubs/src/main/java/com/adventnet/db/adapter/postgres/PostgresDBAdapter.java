// Stand-in for the maker's persistence library: the PostgreSQL adapter.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class PostgresDBAdapter extends DBAdapter {
    public PostgresDBAdapter(Properties dbProps) {
        super(dbProps);
    }

    /** Whether the role exists with the given boolean attribute of pg_roles (rolcanlogin, rolsuper, ...) true. */
    public boolean isRole(Connection connection, String attribute, String roleName) throws SQLException {
        if (!attribute.matches("rol[a-z]+")) {
            throw new IllegalArgumentException("Not a role attribute: " + attribute);
        }
        try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ? AND " + attribute)) {
            ps.setString(1, roleName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
}
