// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.entitymodel.appcreator;

public class WebApplication {
  public WebApplication() { }
  public int getAppType() { throw new UnsupportedOperationException(); }
  public Long getApplicationId() { throw new UnsupportedOperationException(); }
  public String getApplicationName() { throw new UnsupportedOperationException(); }
  public java.util.Date getCreationDate() { throw new UnsupportedOperationException(); }
  public Object getLinkName() { throw new UnsupportedOperationException(); }
}
