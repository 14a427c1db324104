// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.manager;

public class PortalUserManagerImpl {
  public PortalUserManagerImpl() { }
  public Object deleteUser(Long a0, com.zoho.creator.authz.functionbean.config.portal.Configuration.Source a1) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authz.internal.manager.PortalUserManagerImpl getInstance(Long a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.authz.portal.bean.ResponseBean updateMembers(java.util.List<com.zoho.creator.authz.portal.bean.PortalUserBean> a0) { throw new UnsupportedOperationException(); }
}
