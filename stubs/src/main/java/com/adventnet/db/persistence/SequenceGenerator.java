// Stand-in for the maker's persistence library: the next values of a generator, "TABLE.COLUMN" (the sequence of that generated column) or the name of a database sequence.
package com.adventnet.db.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QuerySQL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SequenceGenerator {
    private final String name;

    public SequenceGenerator(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object nextValue() throws SQLException {
        int dot = name.lastIndexOf('.');
        String sql = dot > 0 ? "SELECT nextval(pg_get_serial_sequence(?, ?))" : "SELECT nextval(?)";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            if (dot > 0) {
                ps.setString(1, QuerySQL.quote(name.substring(0, dot)));
                ps.setString(2, name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT));
            } else {
                ps.setString(1, QuerySQL.quote(name));
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getObject(1);
            }
        }
    }
}
