// Stand-in for the maker's app-builder engine: the current space's account users: its super admin (role 1) and the permission bits; members not run here throw UnsupportedOperationException.
package com.zoho.creator.metaobject.zcaccount;

public class ZCAccountUsers {
  public static int CREATE_APP = 1;
  public static int MANAGE_USERS = 2;
  public static int SUBSCRIPTION = 4;
  public static int ADMINISTRATOR = 8;
  public static int ALL_PERMISSIONS = CREATE_APP | MANAGE_USERS | SUBSCRIPTION | ADMINISTRATOR;
  public ZCAccountUsers() { }
  public static com.zoho.creator.metaobject.zcaccount.ZCAccountUsers getInstance() {
    return new ZCAccountUsers();
  }
  public String getScreenName(String a0) { throw new UnsupportedOperationException(); }
  public String getSuperAdminEmail() throws com.adventnet.persistence.DataAccessException {
    return new com.adventnet.appcreator.bean.ZohoCreatorBean(String.valueOf(com.adventnet.appcreator.util.AppCreatorUtil.getCurrentSpace())).getEmailFromZuid(getSuperAdminZuid());
  }
  public Long getSuperAdminZuid() throws com.adventnet.persistence.DataAccessException {
    return new com.adventnet.appcreator.bean.ZohoCreatorBean(String.valueOf(com.adventnet.appcreator.util.AppCreatorUtil.getCurrentSpace())).getSuperAdminZuid();
  }
  public Long getUserIdFromZuid(long a0) { throw new UnsupportedOperationException(); }
}
