// Stand-in for the maker's app-builder engine: a space's users' permissions (its super admin and administrators may edit its applications).
package com.zoho.creator.authorization.bean;

public class UserPermissionBeanImpl implements com.zoho.creator.authorization.bean.UserPermissionBean {
  private final String space;
  public UserPermissionBeanImpl(String space) { this.space = space; }
  public static com.zoho.creator.authorization.bean.UserPermissionBeanImpl getInstance(String a0) { return new UserPermissionBeanImpl(a0); }
  public boolean isApplicationEditModeAcccessible(Object a0, Long a1) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.appcreator.bean.ZohoCreatorBean bean = new com.adventnet.appcreator.bean.ZohoCreatorBean(space);
    Long userId = bean.getUserIdFromZuid(a1);
    return userId != null && bean.isAdministrator((Long) a0, userId);
  }
}
