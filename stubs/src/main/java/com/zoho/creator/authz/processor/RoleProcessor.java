// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.processor;

public interface RoleProcessor {
  default java.util.List<com.zoho.creator.authz.processor.RoleProcessor.RoleBean> getAllUserRolesOfApp(Object a0) { throw new UnsupportedOperationException(); }
  public static class RoleBean {
    public RoleBean() { }
    public java.io.ByteArrayInputStream getDescription() { throw new UnsupportedOperationException(); }
    public String getName() { throw new UnsupportedOperationException(); }
    public Long getParentRoleId() { throw new UnsupportedOperationException(); }
    public Long getRoleId() { throw new UnsupportedOperationException(); }
  }
}
