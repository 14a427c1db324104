// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.entitymodel.appcreator;

public class CustomerPortal {
  public CustomerPortal() { }
  public Long getIamPortalId() { throw new UnsupportedOperationException(); }
}
