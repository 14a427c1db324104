// Stand-in for the maker's app-builder engine: a user's permissions in the current space, from his role: the super admin and the administrators (roles 1, 2) hold them all, a member none.
package com.zoho.creator.authz.internal.processor;

public class UserPermissionsProcessorImpl implements com.zoho.creator.authz.processor.UserPermissionsProcessor {
  public UserPermissionsProcessorImpl() { }
  public static com.zoho.creator.authz.internal.processor.UserPermissionsProcessorImpl getInstance() {
    return new UserPermissionsProcessorImpl();
  }
  @Override
  public Object getPermissionByUserId(long userId) {
    return isAdministrator(userId) ? com.zoho.creator.metaobject.zcaccount.ZCAccountUsers.ALL_PERMISSIONS : 0;
  }
  @Override
  public boolean isAdministrator(long userId) {
    try {
      com.adventnet.persistence.Row row = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence().get("MyUsers",
          new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", "USER_ID"), userId, com.adventnet.ds.query.QueryConstants.EQUAL)).getRow("MyUsers");
      return row != null && ((Integer) row.get("ROLE")) <= 2;
    } catch (com.adventnet.persistence.DataAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
