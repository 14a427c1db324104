// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.portal.info;

public class PortalUser {
  public PortalUser() { }
  public com.zoho.creator.authz.portal.bean.PortalUserBean.AppPrivilege getAppPrivilege(Long a0) { throw new UnsupportedOperationException(); }
  public String getEmail() { throw new UnsupportedOperationException(); }
  public Long getZuid() { throw new UnsupportedOperationException(); }
}
