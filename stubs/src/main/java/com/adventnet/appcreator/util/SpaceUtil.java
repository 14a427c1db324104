// Stand-in for the app-builder engine's workspaces: each user has one workspace whose id is the user's own id; an organisation's workspace is a row of the public registry (ZIDDetails, see SignupUtil) and its members rows of UserWorkspaces in the gallery's store; members not run here throw UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class SpaceUtil {
  public static final int NO_SPACE = 0;
  public static final java.util.Set<String> REDIRECT_URLS = java.util.Collections.emptySet();
  public static final java.util.Set<String> SKIP_URLS = java.util.Collections.emptySet();
  public static final java.util.Set<String> SPACE_CREATION_URI = java.util.Collections.emptySet();
  public SpaceUtil() { }
  /** Keeps the organisation's account details (company, portal, address, website, language, mobile, phone, fax, time zone); false for no organisation zid. */
  public static boolean addOrUpdateAccountDetails(long zid, String companyName, String portalName, org.json.JSONObject address, String websiteUrl, String language, String mobile, String phone, String fax, String timezone) throws com.adventnet.persistence.DataAccessException {
    org.json.JSONObject details = new org.json.JSONObject().put("company_name", companyName).put("portal_name", portalName).put("address", address).put("website_url", websiteUrl)
        .put("language", language).put("mobile", mobile).put("phone", phone).put("fax", fax).put("timezone", timezone);
    return setOrgColumn(zid, "ACCOUNT_DETAILS", details.toString());
  }
  /** Adds the user zuid to the organisation spaceId, or updates him, with the role and the status. */
  public static boolean addOrUpdateServiceOrgMember(Long spaceId, Long zuid, int role, Object status) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Persistence pers = AppCreatorUtil.getPersistence("Public");
    com.adventnet.persistence.DataObject dobj = pers.get("UserWorkspaces", member(spaceId, zuid));
    com.adventnet.persistence.Row row = dobj.getRow("UserWorkspaces");
    if (row == null) {
      row = new com.adventnet.persistence.Row("UserWorkspaces");
      row.set("SPACE_ID", spaceId);
      row.set("ZUID", zuid);
      dobj.addRow(row);
    } else {
      dobj.updateRow(row);
    }
    row.set("ROLE", role);
    row.set("STATUS", String.valueOf(status));
    pers.update(dobj);
    return true;
  }
  public static void clearCache(long a0) { throw new UnsupportedOperationException(); }
  public static void doTrailUsersRealtedStuff(com.adventnet.appcreator.user.CreatorUser a0, javax.servlet.http.HttpServletRequest a1) { throw new UnsupportedOperationException(); }
  public static Long getAdminZuidForSpaceId(Object a0) { throw new UnsupportedOperationException(); }
  public static Long getDefaultWorkspace(Object zuid) {
    return zuid == null ? null : Long.valueOf(String.valueOf(zuid));
  }
  public static String getScreenNameFromZid(Object zid) {
    // An organisation's workspace has its own screen name; a user's own space has his login name.
    com.adventnet.persistence.Row org = zid == null ? null : com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", Long.valueOf(String.valueOf(zid)));
    return org != null && Integer.valueOf(1).equals(org.get("TYPE")) ? (String) org.get("SCREEN_NAME") : zid == null ? null : AppCreatorUtil.getScreenNameFromZuid(Long.valueOf(String.valueOf(zid)));
  }
  /** The organisation whose admin the user zuid is (the registry's ADMIN_ZUID), else his own space. */
  public static Long getSpaceIdForAdminZuid(long zuid) {
    com.adventnet.persistence.Row org = com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ADMIN_ZUID", zuid);
    return org != null ? org.getLong("ZID") : Long.valueOf(zuid);
  }
  public static Object getZidFromScreenName(String a0) { throw new UnsupportedOperationException(); }
  /** Makes the workspace named screenName the user zuid's default one, unless he has one. */
  public static void insertDefaultWorkspace(Object zuid, Object screenName) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Persistence pers = AppCreatorUtil.getPersistence("Public");
    com.adventnet.ds.query.Criteria isDefault = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "ZUID"), Long.valueOf(String.valueOf(zuid)), com.adventnet.ds.query.QueryConstants.EQUAL)
        .and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "IS_DEFAULT"), true, com.adventnet.ds.query.QueryConstants.EQUAL));
    if (pers.get("UserWorkspaces", isDefault).getRow("UserWorkspaces") == null) {
      Long space = AppCreatorUtil.getZuidFromScreenName(String.valueOf(screenName));
      com.adventnet.persistence.DataObject dobj = pers.get("UserWorkspaces", member(space, Long.valueOf(String.valueOf(zuid))));
      com.adventnet.persistence.Row row = dobj.getRow("UserWorkspaces");
      if (row == null) {
        row = new com.adventnet.persistence.Row("UserWorkspaces");
        row.set("SPACE_ID", space);
        row.set("ZUID", Long.valueOf(String.valueOf(zuid)));
        row.set("STATUS", "Active");
        dobj.addRow(row);
      } else {
        dobj.updateRow(row);
      }
      row.set("IS_DEFAULT", true);
      pers.update(dobj);
    }
  }
  /** Registers the user in the public registry, unless he is. */
  public static void insertUserInPublicDB(com.zoho.creator.authorization.user.CreatorUser user) throws com.adventnet.persistence.DataAccessException {
    if (com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", user.getZuid()) == null) {
      com.adventnet.persistence.DataObject dobj = AppCreatorUtil.getPersistence("Public").constructDataObject();
      com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("ZIDDetails");
      row.set("ZID", user.getZuid());
      row.set("TYPE", 0);
      row.set("SCREEN_NAME", user.getLoginName());
      dobj.addRow(row);
      AppCreatorUtil.getPersistence("Public").add(dobj);
    }
  }
  /** Whether the workspace zid is of version 6 (as the registry records an organisation's). */
  public static boolean isC6Account(long zid) {
    com.adventnet.persistence.Row org = com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", zid);
    return org != null && Integer.valueOf(6).equals(org.get("VERSION"));
  }
  public static boolean isInvitedBySingleOrgUser(Object a0) { throw new UnsupportedOperationException(); }
  public static boolean isNoSpaceUser(String a0) {
    // Every user has his own space here.
    return false;
  }
  public static boolean isServiceOrgExists(long a0) {
    // No space belongs to a service organisation here.
    return false;
  }
  public static boolean isServiceOrgMember(Object a0) { throw new UnsupportedOperationException(); }
  public static boolean isServiceOrgModerator(long spaceId, long zuid) throws com.adventnet.persistence.DataAccessException {
    // A moderator has the role 101 in the organisation.
    com.adventnet.persistence.Row row = AppCreatorUtil.getPersistence("Public").get("UserWorkspaces", member(spaceId, zuid)).getRow("UserWorkspaces");
    return row != null && Integer.valueOf(101).equals(row.get("ROLE"));
  }
  /** Whether the space spaceId's user userId (a user id) is a moderator of its organisation; an invited user is none. */
  public static boolean isServiceOrgModeratorByUserId(long spaceId, Long userId) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row user = AppCreatorUtil.getPersistence(spaceId).get("MyUsers", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", "USER_ID"), userId, com.adventnet.ds.query.QueryConstants.EQUAL)).getRow("MyUsers");
    return user != null && user.get("ZUID") != null && isServiceOrgModerator(spaceId, user.getLong("ZUID"));
  }
  /** NO_SPACE unless the user zuid owns an organisation whose workspace is made (then 1). */
  public static int isWorkspaceCreated(long zuid) {
    com.adventnet.persistence.Row user = com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", zuid);
    Object org = user == null ? null : user.get("SPACE_ID_CREATOR_USER_ID");
    com.adventnet.persistence.Row space = org == null ? null : com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("CREATOR_USER_ID", org);
    return space != null && Boolean.TRUE.equals(space.get("IS_WORKSPACE_CREATED")) ? 1 : NO_SPACE;
  }
  /** Whether the workspace zid is an organisation's (these are made by the directory host, Zoho One). */
  public static boolean isZohoOneAssociatedAccount(long zid) {
    com.adventnet.persistence.Row org = com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", zid);
    return org != null && Integer.valueOf(1).equals(org.get("TYPE"));
  }
  public static boolean isZohoOneAssociatedC6Account(long a0) { throw new UnsupportedOperationException(); }
  public static boolean updateLogo(long zid, String logoUrl) throws com.adventnet.persistence.DataAccessException {
    return setOrgColumn(zid, "LOGO_URL", logoUrl);
  }
  /** Sets a column of the organisation zid's registry row; false for no organisation zid. */
  private static boolean setOrgColumn(long zid, String column, Object value) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row org = com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", zid);
    if (org == null || !Integer.valueOf(1).equals(org.get("TYPE"))) {
      return false;
    }
    org.set(column, value);
    com.adventnet.persistence.DataObject dobj = AppCreatorUtil.getPersistence("Public").constructDataObject();
    dobj.updateRow(org);
    AppCreatorUtil.getPersistence("Public").update(dobj);
    return true;
  }
  /** The membership of the user zuid in the workspace spaceId. */
  private static com.adventnet.ds.query.Criteria member(Object spaceId, Object zuid) {
    return new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "SPACE_ID"), spaceId, com.adventnet.ds.query.QueryConstants.EQUAL)
        .and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "ZUID"), zuid, com.adventnet.ds.query.QueryConstants.EQUAL));
  }
  public static Object updateOrDeleteServiceOrgMembers(Long a0, String a1, Long[] a2, int a3, Object a4) { throw new UnsupportedOperationException(); }
  public enum Version {
    CREATOR_6;
  }
}
