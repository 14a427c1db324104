// Stand-in for the maker's app-builder engine: a profile of an application, over its Profiles row.
package com.zoho.creator.entitymodel.appcreator;

public class Profiles {
  private final com.adventnet.persistence.Row row;
  public Profiles(com.adventnet.persistence.Row row) { this.row = row; }
  public Object getName() { return row.getString("NAME"); }
  public Long getProfileId() { return row.getLong("PROFILE_ID"); }
  public Integer getType() { return row.getInt("TYPE"); }
}
