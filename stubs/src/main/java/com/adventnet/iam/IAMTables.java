// Stand-in for the sign-in service's store: its tables in the persistence layer's database (the settings db.url, db.user and db.password; the server's schema has them: IAMUserEmail, IAMUserExtendedInfo, IAMUserPassword, IAMAccountIPAddress), each call on a connection of its own, apart from the caller's transaction; a database without them (the platform's) keeps nothing there.
package com.adventnet.iam;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class IAMTables {
  private IAMTables() { }

  private static Connection connect() throws SQLException {
    return DriverManager.getConnection(RelationalAPI.url(), RelationalAPI.properties());
  }

  /** Runs the statements, each its SQL and its values, in one transaction; false where the database has no sign-in tables. */
  public static boolean update(Object[]... statements) {
    try (Connection con = connect()) {
      con.setAutoCommit(false);
      for (Object[] statement : statements) {
        try (PreparedStatement ps = prepare(con, statement)) {
          ps.executeUpdate();
        }
      }
      con.commit();
      return true;
    } catch (SQLException e) {
      return absent(e);
    }
  }

  /** The rows of the query, each its values; null where the database has no sign-in tables. */
  public static List<Object[]> query(String sql, Object... values) {
    Object[] statement = new Object[values.length + 1];
    statement[0] = sql;
    System.arraycopy(values, 0, statement, 1, values.length);
    try (Connection con = connect(); PreparedStatement ps = prepare(con, statement); ResultSet rs = ps.executeQuery()) {
      List<Object[]> rows = new ArrayList<Object[]>();
      while (rs.next()) {
        Object[] row = new Object[rs.getMetaData().getColumnCount()];
        for (int i = 0; i < row.length; i++) {
          row[i] = rs.getObject(i + 1);
        }
        rows.add(row);
      }
      return rows;
    } catch (SQLException e) {
      absent(e);
      return null;
    }
  }

  private static PreparedStatement prepare(Connection con, Object[] statement) throws SQLException {
    PreparedStatement ps = con.prepareStatement((String) statement[0]);
    for (int i = 1; i < statement.length; i++) {
      ps.setObject(i, statement[i]);
    }
    return ps;
  }

  /** False for a database without the tables (undefined table) or none to reach (no connection); any other failure is thrown. */
  private static boolean absent(SQLException e) {
    String state = e.getSQLState();
    if ("42P01".equals(state) || (state != null && state.startsWith("08"))) {
      return false;
    }
    throw new IllegalStateException(e);
  }
}
