// Stand-in for the maker's app-builder engine: a role of an application, over its Roles row.
package com.zoho.creator.entitymodel.appcreator;

public class Roles {
  private final com.adventnet.persistence.Row row;
  public Roles(com.adventnet.persistence.Row row) { this.row = row; }
  public java.io.ByteArrayInputStream getDescription() {
    String description = row.getString("DESCRIPTION");
    return description == null ? null : new java.io.ByteArrayInputStream(description.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }
  public String getName() { return row.getString("NAME"); }
  public Long getParentRoleId() { return row.getLong("PARENT_ROLE_ID"); }
  public Long getRoleId() { return row.getLong("ROLE_ID"); }
}
