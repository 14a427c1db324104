// Stand-in for the maker's app-builder engine: the users of a space's applications (its MyAppUsers rows); members not run here throw UnsupportedOperationException.
package com.zoho.creator.authz.internal.helper;

public class AppUserHelperImpl implements com.zoho.creator.authz.helper.AppUserHelper {
  public AppUserHelperImpl() { }
  /** The users of the application appId of the space spaceId, each with his MyUsers row. */
  public com.adventnet.persistence.DataObject getAppUsers(Long appId, Long spaceId) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(new com.adventnet.ds.query.Table("MyAppUsers"));
    query.addSelectColumn(new com.adventnet.ds.query.Column(null, "*"));
    query.addJoin(new com.adventnet.ds.query.Join("MyAppUsers", "MyUsers", new String[] {"USER_ID"}, new String[] {"USER_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
    query.setCriteria(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyAppUsers", "APPLICATION_ID"), appId, com.adventnet.ds.query.QueryConstants.EQUAL));
    return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(spaceId).get(query);
  }
  /** The application appId's owner in the current space: its super admin, who owns the space's applications (see ZohoCreatorBean.getAppOwnersMap). */
  @Override
  public Long getAppOwnerUserId(long appId) {
    return new UserHelperImpl().getSuperAdminUserId();
  }
  /** Whether the user userId (a user id) is given the application appId of the current space and active there. */
  @Override
  public boolean isActiveAppUser(long appId, long userId) {
    try {
      return new com.adventnet.appcreator.bean.ZohoCreatorBean().isActiveAppUser(appId, userId);
    } catch (com.adventnet.persistence.DataAccessException e) {
      throw new IllegalStateException(e);
    }
  }
  /** The name of the profile that the user userId (a user id) has in the application appId of the current space, or null. */
  @Override
  public String getAppUserProfileName(Object appId, long userId) {
    try {
      com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(new com.adventnet.ds.query.Table("Profiles"));
      query.addSelectColumn(new com.adventnet.ds.query.Column("Profiles", "*"));
      query.addJoin(new com.adventnet.ds.query.Join("Profiles", "MyAppUsers", new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
      query.setCriteria(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyAppUsers", "APPLICATION_ID"), Long.valueOf(String.valueOf(appId)), com.adventnet.ds.query.QueryConstants.EQUAL)
          .and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyAppUsers", "USER_ID"), userId, com.adventnet.ds.query.QueryConstants.EQUAL)));
      com.adventnet.persistence.Row profile = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence().get(query).getRow("Profiles");
      return profile == null ? null : profile.getString("NAME");
    } catch (com.adventnet.persistence.DataAccessException e) {
      throw new IllegalStateException(e);
    }
  }
  public static com.zoho.creator.authz.internal.helper.AppUserHelperImpl getInstance() { return new AppUserHelperImpl(); }
  public static com.zoho.creator.authz.internal.helper.AppUserHelperImpl getInstance(Boolean a0) { return new AppUserHelperImpl(); }
}
