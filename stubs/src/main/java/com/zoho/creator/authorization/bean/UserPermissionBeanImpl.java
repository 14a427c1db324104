// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.bean;

public class UserPermissionBeanImpl implements com.zoho.creator.authorization.bean.UserPermissionBean {
  public UserPermissionBeanImpl() { }
  public static com.zoho.creator.authorization.bean.UserPermissionBeanImpl getInstance(String a0) { throw new UnsupportedOperationException(); }
}
