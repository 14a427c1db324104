// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.metaobject.zcaccount;

public class ZCAccountUsers {
  public static int ADMINISTRATOR;
  public static int ALL_PERMISSIONS;
  public static int CREATE_APP;
  public static int MANAGE_USERS;
  public static int SUBSCRIPTION;
  public ZCAccountUsers() { }
  public static com.zoho.creator.metaobject.zcaccount.ZCAccountUsers getInstance() { throw new UnsupportedOperationException(); }
  public String getScreenName(String a0) { throw new UnsupportedOperationException(); }
  public String getSuperAdminEmail() { throw new UnsupportedOperationException(); }
  public Long getSuperAdminZuid() { throw new UnsupportedOperationException(); }
  public Long getUserIdFromZuid(long a0) { throw new UnsupportedOperationException(); }
}
