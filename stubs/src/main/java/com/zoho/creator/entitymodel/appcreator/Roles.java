// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.entitymodel.appcreator;

public class Roles {
  public Roles() { }
  public java.io.ByteArrayInputStream getDescription() { throw new UnsupportedOperationException(); }
  public String getName() { throw new UnsupportedOperationException(); }
  public Long getParentRoleId() { throw new UnsupportedOperationException(); }
  public Long getRoleId() { throw new UnsupportedOperationException(); }
}
