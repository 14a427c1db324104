// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.helper;

public class UserFnBeanHelperImpl implements com.zoho.creator.authz.helper.UserFnBeanHelper {
  public UserFnBeanHelperImpl() { }
  public static com.zoho.creator.authz.internal.helper.UserFnBeanHelperImpl getInstance() { throw new UnsupportedOperationException(); }
}
