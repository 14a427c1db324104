// Stand-in for the app-builder engine's workspaces: each user has one workspace whose id is the user's own id; an organisation's workspace is a row of the public registry (ZIDDetails, see SignupUtil) and its members rows of UserWorkspaces in the gallery's store; members not run here throw UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class SpaceUtil {
  public static final int NO_SPACE = 0;
  public static final java.util.Set<String> REDIRECT_URLS = java.util.Collections.emptySet();
  public static final java.util.Set<String> SKIP_URLS = java.util.Collections.emptySet();
  public static final java.util.Set<String> SPACE_CREATION_URI = java.util.Collections.emptySet();
  public SpaceUtil() { }
  /** Keeps the organisation's account details (company, portal, address, website, language, mobile, phone, fax, time zone); false for no organisation a0. */
  public static boolean addOrUpdateAccountDetails(long a0, String a1, String a2, org.json.JSONObject a3, String a4, String a5, String a6, String a7, String a8, String a9) throws com.adventnet.persistence.DataAccessException {
    org.json.JSONObject details = new org.json.JSONObject().put("company_name", a1).put("portal_name", a2).put("address", a3).put("website_url", a4)
        .put("language", a5).put("mobile", a6).put("phone", a7).put("fax", a8).put("timezone", a9);
    return setOrgColumn(a0, "ACCOUNT_DETAILS", details.toString());
  }
  /** Adds the user a1 to the organisation a0, or updates him, with the role a2 and the status a3. */
  public static boolean addOrUpdateServiceOrgMember(Long a0, Long a1, int a2, Object a3) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Persistence pers = AppCreatorUtil.getPersistence("Public");
    com.adventnet.persistence.DataObject dobj = pers.get("UserWorkspaces", member(a0, a1));
    com.adventnet.persistence.Row row = dobj.getRow("UserWorkspaces");
    if (row == null) {
      row = new com.adventnet.persistence.Row("UserWorkspaces");
      row.set("SPACE_ID", a0);
      row.set("ZUID", a1);
      dobj.addRow(row);
    } else {
      dobj.updateRow(row);
    }
    row.set("ROLE", a2);
    row.set("STATUS", String.valueOf(a3));
    pers.update(dobj);
    return true;
  }
  public static void clearCache(long a0) { throw new UnsupportedOperationException(); }
  public static void doTrailUsersRealtedStuff(com.adventnet.appcreator.user.CreatorUser a0, javax.servlet.http.HttpServletRequest a1) { throw new UnsupportedOperationException(); }
  public static Long getAdminZuidForSpaceId(Object a0) { throw new UnsupportedOperationException(); }
  public static Long getDefaultWorkspace(Object a0) {
    return a0 == null ? null : Long.valueOf(String.valueOf(a0));
  }
  public static String getScreenNameFromZid(Object a0) {
    // An organisation's workspace has its own screen name; a user's own space has his login name.
    com.adventnet.persistence.Row org = a0 == null ? null : com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", Long.valueOf(String.valueOf(a0)));
    return org != null && Integer.valueOf(1).equals(org.get("TYPE")) ? (String) org.get("SCREEN_NAME") : a0 == null ? null : AppCreatorUtil.getScreenNameFromZuid(Long.valueOf(String.valueOf(a0)));
  }
  /** The organisation whose admin the user a0 is (the registry's ADMIN_ZUID), else his own space. */
  public static Long getSpaceIdForAdminZuid(long a0) {
    com.adventnet.persistence.Row org = com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ADMIN_ZUID", a0);
    return org != null ? org.getLong("ZID") : Long.valueOf(a0);
  }
  public static Object getZidFromScreenName(String a0) { throw new UnsupportedOperationException(); }
  /** Makes the workspace named a1 the user a0's default one, unless he has one. */
  public static void insertDefaultWorkspace(Object a0, Object a1) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Persistence pers = AppCreatorUtil.getPersistence("Public");
    com.adventnet.ds.query.Criteria isDefault = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "ZUID"), Long.valueOf(String.valueOf(a0)), com.adventnet.ds.query.QueryConstants.EQUAL)
        .and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "IS_DEFAULT"), true, com.adventnet.ds.query.QueryConstants.EQUAL));
    if (pers.get("UserWorkspaces", isDefault).getRow("UserWorkspaces") == null) {
      Long space = AppCreatorUtil.getZuidFromScreenName(String.valueOf(a1));
      com.adventnet.persistence.DataObject dobj = pers.get("UserWorkspaces", member(space, Long.valueOf(String.valueOf(a0))));
      com.adventnet.persistence.Row row = dobj.getRow("UserWorkspaces");
      if (row == null) {
        row = new com.adventnet.persistence.Row("UserWorkspaces");
        row.set("SPACE_ID", space);
        row.set("ZUID", Long.valueOf(String.valueOf(a0)));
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
  public static void insertUserInPublicDB(com.zoho.creator.authorization.user.CreatorUser a0) throws com.adventnet.persistence.DataAccessException {
    if (com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", a0.getZuid()) == null) {
      com.adventnet.persistence.DataObject dobj = AppCreatorUtil.getPersistence("Public").constructDataObject();
      com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("ZIDDetails");
      row.set("ZID", a0.getZuid());
      row.set("TYPE", 0);
      row.set("SCREEN_NAME", a0.getLoginName());
      dobj.addRow(row);
      AppCreatorUtil.getPersistence("Public").add(dobj);
    }
  }
  /** Whether the workspace a0 is of version 6 (as the registry records an organisation's). */
  public static boolean isC6Account(long a0) {
    com.adventnet.persistence.Row org = com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", a0);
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
  public static boolean isServiceOrgModerator(long a0, long a1) throws com.adventnet.persistence.DataAccessException {
    // A moderator has the role 101 in the organisation.
    com.adventnet.persistence.Row row = AppCreatorUtil.getPersistence("Public").get("UserWorkspaces", member(a0, a1)).getRow("UserWorkspaces");
    return row != null && Integer.valueOf(101).equals(row.get("ROLE"));
  }
  /** Whether the space a0's user a1 (a user id) is a moderator of its organisation; an invited user is none. */
  public static boolean isServiceOrgModeratorByUserId(long a0, Long a1) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row user = AppCreatorUtil.getPersistence(a0).get("MyUsers", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", "USER_ID"), a1, com.adventnet.ds.query.QueryConstants.EQUAL)).getRow("MyUsers");
    return user != null && user.get("ZUID") != null && isServiceOrgModerator(a0, user.getLong("ZUID"));
  }
  /** NO_SPACE unless the user a0 owns an organisation whose workspace is made (then 1). */
  public static int isWorkspaceCreated(long a0) {
    com.adventnet.persistence.Row user = com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", a0);
    Object org = user == null ? null : user.get("SPACE_ID_CREATOR_USER_ID");
    com.adventnet.persistence.Row space = org == null ? null : com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("CREATOR_USER_ID", org);
    return space != null && Boolean.TRUE.equals(space.get("IS_WORKSPACE_CREATED")) ? 1 : NO_SPACE;
  }
  /** Whether the workspace a0 is an organisation's (these are made by the directory host, Zoho One). */
  public static boolean isZohoOneAssociatedAccount(long a0) {
    com.adventnet.persistence.Row org = com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", a0);
    return org != null && Integer.valueOf(1).equals(org.get("TYPE"));
  }
  public static boolean isZohoOneAssociatedC6Account(long a0) { throw new UnsupportedOperationException(); }
  public static boolean updateLogo(long a0, String a1) throws com.adventnet.persistence.DataAccessException {
    return setOrgColumn(a0, "LOGO_URL", a1);
  }
  /** Sets a column of the organisation a0's registry row; false for no organisation a0. */
  private static boolean setOrgColumn(long a0, String column, Object value) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row org = com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", a0);
    if (org == null || !Integer.valueOf(1).equals(org.get("TYPE"))) {
      return false;
    }
    org.set(column, value);
    com.adventnet.persistence.DataObject dobj = AppCreatorUtil.getPersistence("Public").constructDataObject();
    dobj.updateRow(org);
    AppCreatorUtil.getPersistence("Public").update(dobj);
    return true;
  }
  /** The membership of the user a1 in the workspace a0. */
  private static com.adventnet.ds.query.Criteria member(Object a0, Object a1) {
    return new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "SPACE_ID"), a0, com.adventnet.ds.query.QueryConstants.EQUAL)
        .and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "ZUID"), a1, com.adventnet.ds.query.QueryConstants.EQUAL));
  }
  public static Object updateOrDeleteServiceOrgMembers(Long a0, String a1, Long[] a2, int a3, Object a4) { throw new UnsupportedOperationException(); }
  public enum Version {
    CREATOR_6;
  }
}
