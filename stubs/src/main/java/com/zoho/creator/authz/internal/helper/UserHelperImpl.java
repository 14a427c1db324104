// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.helper;

public class UserHelperImpl implements com.zoho.creator.authz.helper.UserHelper {
  public UserHelperImpl() { }
  public static com.zoho.creator.authz.internal.helper.UserHelperImpl getInstance() { throw new UnsupportedOperationException(); }
}
