// Stand-in for the maker's app-builder engine: the users of a space's applications (its MyAppUsers rows); members not run here throw UnsupportedOperationException.
package com.zoho.creator.authz.internal.helper;

public class AppUserHelperImpl implements com.zoho.creator.authz.helper.AppUserHelper {
  public AppUserHelperImpl() { }
  /** The users of the application a0 of the space a1, each with his MyUsers row. */
  public com.adventnet.persistence.DataObject getAppUsers(Long a0, Long a1) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(new com.adventnet.ds.query.Table("MyAppUsers"));
    query.addSelectColumn(new com.adventnet.ds.query.Column(null, "*"));
    query.addJoin(new com.adventnet.ds.query.Join("MyAppUsers", "MyUsers", new String[] {"USER_ID"}, new String[] {"USER_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
    query.setCriteria(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyAppUsers", "APPLICATION_ID"), a0, com.adventnet.ds.query.QueryConstants.EQUAL));
    return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(a1).get(query);
  }
  /** The application a0's owner in the current space: its super admin, who owns the space's applications (see ZohoCreatorBean.getAppOwnersMap). */
  @Override
  public Long getAppOwnerUserId(long a0) {
    return new UserHelperImpl().getSuperAdminUserId();
  }
  /** Whether the user a1 (a user id) is given the application a0 of the current space and active there. */
  @Override
  public boolean isActiveAppUser(long a0, long a1) {
    try {
      return new com.adventnet.appcreator.bean.ZohoCreatorBean().isActiveAppUser(a0, a1);
    } catch (com.adventnet.persistence.DataAccessException e) {
      throw new IllegalStateException(e);
    }
  }
  /** The name of the profile that the user a1 (a user id) has in the application a0 of the current space, or null. */
  @Override
  public String getAppUserProfileName(Object a0, long a1) {
    try {
      com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(new com.adventnet.ds.query.Table("Profiles"));
      query.addSelectColumn(new com.adventnet.ds.query.Column("Profiles", "*"));
      query.addJoin(new com.adventnet.ds.query.Join("Profiles", "MyAppUsers", new String[] {"PROFILE_ID"}, new String[] {"PROFILE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
      query.setCriteria(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyAppUsers", "APPLICATION_ID"), Long.valueOf(String.valueOf(a0)), com.adventnet.ds.query.QueryConstants.EQUAL)
          .and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyAppUsers", "USER_ID"), a1, com.adventnet.ds.query.QueryConstants.EQUAL)));
      com.adventnet.persistence.Row profile = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence().get(query).getRow("Profiles");
      return profile == null ? null : profile.getString("NAME");
    } catch (com.adventnet.persistence.DataAccessException e) {
      throw new IllegalStateException(e);
    }
  }
  public static com.zoho.creator.authz.internal.helper.AppUserHelperImpl getInstance() { return new AppUserHelperImpl(); }
  public static com.zoho.creator.authz.internal.helper.AppUserHelperImpl getInstance(Boolean a0) { return new AppUserHelperImpl(); }
}
