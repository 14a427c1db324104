// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.helper;

public class AppUserHelperImpl implements com.zoho.creator.authz.helper.AppUserHelper {
  public AppUserHelperImpl() { }
  public com.adventnet.persistence.DataObject getAppUsers(Long a0, Long a1) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authz.internal.helper.AppUserHelperImpl getInstance() { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authz.internal.helper.AppUserHelperImpl getInstance(Boolean a0) { throw new UnsupportedOperationException(); }
}
