// Stand-in for the maker's app-builder engine: an application over its WebApplication row; members not run here throw UnsupportedOperationException.
package com.zoho.creator.metaobject;

public class ZCApplication {
  private final com.adventnet.persistence.Row row;
  /** The space the application is of (null: the current one). */
  private final String space;
  public ZCApplication() { this(new com.adventnet.persistence.Row("WebApplication")); }
  public ZCApplication(com.adventnet.persistence.Row row) { this(row, null); }
  public ZCApplication(com.adventnet.persistence.Row row, String space) { this.row = row; this.space = space; }
  public String getApplicationDisplayName() { return getApplicationName(); }
  public long getApplicationId() { return row.getLong("APPLICATION_ID"); }
  public String getApplicationLinkName() { return row.getString("LINK_NAME"); }
  public String getApplicationName() { return row.getString("APPLICATION_NAME"); }
  public com.zoho.creator.entitymodel.appcreator.CustomerPortal getCustomerPortalEntity() { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.ApplicationResource getResource() { return new com.zoho.creator.metaobject.ApplicationResource(space, getApplicationId()); }
  public com.zoho.creator.entitymodel.appcreator.WebApplication getWebApplicationEntity() { return new com.zoho.creator.entitymodel.appcreator.WebApplication(row); }
  /** The platform's applications keep their users' profiles and roles in Profiles, Roles and MyAppUsers rows, not in permission sets. */
  public boolean isPermissionModelApp() { return false; }
}
