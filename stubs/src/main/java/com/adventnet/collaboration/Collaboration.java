// Stand-in for the maker's app-builder engine: its collaboration spaces, one database schema each (platform_space_<id>).
package com.adventnet.collaboration;

public class Collaboration {
  public Collaboration() { }
  /** Whether the space (its id) has its schema in the database. */
  public boolean dataSpaceExists(String spaceId) {
    try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getDataSource().getConnection();
        java.sql.PreparedStatement st = con.prepareStatement("SELECT 1 FROM information_schema.schemata WHERE schema_name = ?")) {
      st.setString(1, "platform_space_" + spaceId);
      try (java.sql.ResultSet rs = st.executeQuery()) {
        return rs.next();
      }
    } catch (java.sql.SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}
