// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.context.webapp;

public class WebApplicationContext {
  public WebApplicationContext() { }
  public Long getApplicationId() { throw new UnsupportedOperationException(); }
  public Object getApplicationName() { throw new UnsupportedOperationException(); }
  public boolean isPermissionModelApp() { throw new UnsupportedOperationException(); }
}
