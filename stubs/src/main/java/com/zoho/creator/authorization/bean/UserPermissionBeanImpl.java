// Stand-in for the maker's app-builder engine: a space's users' permissions (its super admin and administrators may edit its applications).
package com.zoho.creator.authorization.bean;

public class UserPermissionBeanImpl implements com.zoho.creator.authorization.bean.UserPermissionBean {
  private final String space;
  public UserPermissionBeanImpl(String space) { this.space = space; }
  public static com.zoho.creator.authorization.bean.UserPermissionBeanImpl getInstance(String space) { return new UserPermissionBeanImpl(space); }
  public boolean isApplicationEditModeAcccessible(Object appId, Long zuid) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.appcreator.bean.ZohoCreatorBean bean = new com.adventnet.appcreator.bean.ZohoCreatorBean(space);
    Long userId = bean.getUserIdFromZuid(zuid);
    return userId != null && bean.isAdministrator((Long) appId, userId);
  }
}
