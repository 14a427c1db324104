// Stand-in for the maker's app-builder engine: an application over its WebApplication row; members not run here throw UnsupportedOperationException.
package com.zoho.creator.metaobject;

public class ZCApplication {
  private final com.adventnet.persistence.Row row;
  public ZCApplication() { this(new com.adventnet.persistence.Row("WebApplication")); }
  public ZCApplication(com.adventnet.persistence.Row row) { this.row = row; }
  public String getApplicationDisplayName() { return getApplicationName(); }
  public long getApplicationId() { return row.getLong("APPLICATION_ID"); }
  public String getApplicationLinkName() { return row.getString("LINK_NAME"); }
  public String getApplicationName() { return row.getString("APPLICATION_NAME"); }
  public com.zoho.creator.entitymodel.appcreator.CustomerPortal getCustomerPortalEntity() { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.ApplicationResource getResource() { throw new UnsupportedOperationException(); }
  public com.zoho.creator.entitymodel.appcreator.WebApplication getWebApplicationEntity() { return new com.zoho.creator.entitymodel.appcreator.WebApplication(row); }
  public boolean isPermissionModelApp() { throw new UnsupportedOperationException(); }
}
