// Stand-in for the app-builder engine's workspaces: plain, each user has one workspace whose id is the user's own id; members not run here throw UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class SpaceUtil {
  public static final int NO_SPACE = 0;
  public static final java.util.Set<String> REDIRECT_URLS = java.util.Collections.emptySet();
  public static final java.util.Set<String> SKIP_URLS = java.util.Collections.emptySet();
  public static final java.util.Set<String> SPACE_CREATION_URI = java.util.Collections.emptySet();
  public SpaceUtil() { }
  public static boolean addOrUpdateAccountDetails(long a0, String a1, String a2, org.json.JSONObject a3, String a4, String a5, String a6, String a7, String a8, String a9) { throw new UnsupportedOperationException(); }
  public static boolean addOrUpdateServiceOrgMember(Long a0, Long a1, int a2, Object a3) { throw new UnsupportedOperationException(); }
  public static void clearCache(long a0) { throw new UnsupportedOperationException(); }
  public static void doTrailUsersRealtedStuff(com.adventnet.appcreator.user.CreatorUser a0, javax.servlet.http.HttpServletRequest a1) { throw new UnsupportedOperationException(); }
  public static Long getAdminZuidForSpaceId(Object a0) { throw new UnsupportedOperationException(); }
  public static Long getDefaultWorkspace(Object a0) {
    return a0 == null ? null : Long.valueOf(String.valueOf(a0));
  }
  public static String getScreenNameFromZid(Object a0) {
    // A space is its user's own: its screen name is the user's login name.
    return a0 == null ? null : AppCreatorUtil.getScreenNameFromZuid(Long.valueOf(String.valueOf(a0)));
  }
  public static Long getSpaceIdForAdminZuid(long a0) {
    return a0;
  }
  public static Object getZidFromScreenName(String a0) { throw new UnsupportedOperationException(); }
  public static void insertDefaultWorkspace(Object a0, Object a1) { throw new UnsupportedOperationException(); }
  public static void insertUserInPublicDB(com.zoho.creator.authorization.user.CreatorUser a0) { throw new UnsupportedOperationException(); }
  public static boolean isC6Account(long a0) { throw new UnsupportedOperationException(); }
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
  public static boolean isServiceOrgModerator(long a0, long a1) { throw new UnsupportedOperationException(); }
  public static boolean isServiceOrgModeratorByUserId(long a0, Long a1) { throw new UnsupportedOperationException(); }
  public static int isWorkspaceCreated(long a0) { throw new UnsupportedOperationException(); }
  public static boolean isZohoOneAssociatedAccount(long a0) { throw new UnsupportedOperationException(); }
  public static boolean isZohoOneAssociatedC6Account(long a0) { throw new UnsupportedOperationException(); }
  public static boolean updateLogo(long a0, String a1) { throw new UnsupportedOperationException(); }
  public static Object updateOrDeleteServiceOrgMembers(Long a0, String a1, Long[] a2, int a3, Object a4) { throw new UnsupportedOperationException(); }
  public enum Version {
    CREATOR_6;
  }
}
