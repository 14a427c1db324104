// Stand-in for the maker's app-builder engine: a user of a space, over its MyUsers row.
package com.zoho.creator.entitymodel.appcreator;

public class MyUsers {
  private final com.adventnet.persistence.Row row;
  public MyUsers() { this(new com.adventnet.persistence.Row("MyUsers")); }
  public MyUsers(com.adventnet.persistence.Row row) { this.row = row; }
  public Long getUserId() { return row.getLong("USER_ID"); }
  public Long getZuid() { return row.getLong("ZUID"); }
}
