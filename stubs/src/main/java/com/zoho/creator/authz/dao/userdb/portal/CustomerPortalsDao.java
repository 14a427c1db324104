// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.dao.userdb.portal;

public class CustomerPortalsDao {
  public CustomerPortalsDao() { }
  public static com.zoho.creator.authz.dao.userdb.portal.CustomerPortalsDao getInstance() { throw new UnsupportedOperationException(); }
  public java.util.List<com.zoho.creator.authz.portal.info.PortalUser> getPortalUsersInfoFromZuids(Long a0, Long[] a1) { throw new UnsupportedOperationException(); }
}
