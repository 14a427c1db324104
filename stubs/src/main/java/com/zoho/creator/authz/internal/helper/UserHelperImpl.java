// Stand-in for the maker's app-builder engine: the users of the current space (its MyUsers rows).
package com.zoho.creator.authz.internal.helper;

public class UserHelperImpl implements com.zoho.creator.authz.helper.UserHelper {
  public UserHelperImpl() { }
  public static com.zoho.creator.authz.internal.helper.UserHelperImpl getInstance() { return new UserHelperImpl(); }
  /** The user id of the current space's super admin. */
  @Override
  public long getSuperAdminUserId() {
    try {
      com.adventnet.appcreator.bean.ZohoCreatorBean space = new com.adventnet.appcreator.bean.ZohoCreatorBean();
      return space.getUserIdFromZuid(space.getSuperAdminZuid());
    } catch (com.adventnet.persistence.DataAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
