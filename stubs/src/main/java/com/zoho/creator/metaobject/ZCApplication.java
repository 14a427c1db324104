// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.metaobject;

public class ZCApplication {
  public ZCApplication() { }
  public String getApplicationDisplayName() { throw new UnsupportedOperationException(); }
  public long getApplicationId() { throw new UnsupportedOperationException(); }
  public String getApplicationLinkName() { throw new UnsupportedOperationException(); }
  public String getApplicationName() { throw new UnsupportedOperationException(); }
  public com.zoho.creator.entitymodel.appcreator.CustomerPortal getCustomerPortalEntity() { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.ApplicationResource getResource() { throw new UnsupportedOperationException(); }
  public com.zoho.creator.entitymodel.appcreator.WebApplication getWebApplicationEntity() { throw new UnsupportedOperationException(); }
  public boolean isPermissionModelApp() { throw new UnsupportedOperationException(); }
}
