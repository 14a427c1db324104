// Stand-in for the maker's app-builder engine: an application of a space, over its WebApplication row.
package com.zoho.creator.entitymodel.appcreator;

public class WebApplication {
  private final com.adventnet.persistence.Row row;
  public WebApplication() { this(new com.adventnet.persistence.Row("WebApplication")); }
  public WebApplication(com.adventnet.persistence.Row row) { this.row = row; }
  public int getAppType() { Integer type = row.getInt("APP_TYPE"); return type == null ? 0 : type; }
  public Long getApplicationId() { return row.getLong("APPLICATION_ID"); }
  public String getApplicationName() { return row.getString("APPLICATION_NAME"); }
  public java.util.Date getCreationDate() { return row.getTimestamp("CREATION_DATE"); }
  public Object getLinkName() { return row.get("LINK_NAME"); }
}
