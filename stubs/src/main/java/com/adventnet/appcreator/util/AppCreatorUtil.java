// Stand-in for the app-builder engine's helpers: the signed-in user from the sign-in stand-in's headers, the one database of the persistence stand-in for every owner; members not run here throw UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class AppCreatorUtil {
  public AppCreatorUtil() { }
  public static String decode(String a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.ds.query.Criteria filterAllExcludableAppsCriteria() { throw new UnsupportedOperationException(); }
  public static com.adventnet.ds.query.Criteria filterBasicExcludableAppsCriteria() { throw new UnsupportedOperationException(); }
  public static com.adventnet.persistence.DataObject getAppDetailsForAppId(long a0) { throw new UnsupportedOperationException(); }
  public static byte[] getByteArray(java.io.FileInputStream a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.persistence.ReadOnlyPersistence getCachedPer() { throw new UnsupportedOperationException(); }
  public static com.adventnet.persistence.ReadOnlyPersistence getCachedPer(String a0) { throw new UnsupportedOperationException(); }
  public static byte[] getDocumentContent(String a0, String a1, String a2, boolean a3) { throw new UnsupportedOperationException(); }
  public static String getEmailFromZuid(Long a0) {
    com.adventnet.appcreator.user.CreatorUser user = com.adventnet.appcreator.user.CreatorUser.getUserByZuid(a0);
    return user != null ? user.getPrimaryEmail() : null;
  }
  public static String getIPAddress(javax.servlet.http.HttpServletRequest a0) {
    return a0.getRemoteAddr();
  }
  public static java.util.Locale getLocale(javax.servlet.http.HttpServletRequest a0) {
    return a0.getLocale();
  }
  public static String getLoginUserEmail() {
    javax.servlet.http.HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
    String email = request != null ? request.getHeader("X-User-Email") : null;
    return email != null ? email : DataModelConstants.PUBLIC_USER_EMAILID;
  }
  public static String getLoginUserName(javax.servlet.http.HttpServletRequest a0) {
    String name = a0.getHeader("X-User-Name");
    return name != null ? name : "Public";
  }
  public static String getLoginUserZuid() {
    javax.servlet.http.HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
    return request != null ? getLoginUserZuid(request) : null;
  }
  public static String getLoginUserZuid(javax.servlet.http.HttpServletRequest a0) {
    return a0.getHeader("X-ZUID");
  }
  public static String getMessage(java.util.Locale a0, String a1) {
    return getMessage(a0, a1, new String[0]);
  }
  public static String getMessage(java.util.Locale a0, String a1, String[] a2) {
    return a2.length == 0 ? a1 : a1 + " " + String.join(" ", a2);
  }
  public static int getNoOfUnPublishedAppsCount(String a0) { throw new UnsupportedOperationException(); }
  public static Long getOwnerZuid() {
    return CreatorIAMUtil.getCurrentZuid();
  }
  public static com.adventnet.persistence.Persistence getPersistence() { throw new UnsupportedOperationException(); }
  public static com.adventnet.persistence.Persistence getPersistence(Object a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.persistence.Persistence getPersistenceLite() { throw new UnsupportedOperationException(); }
  public static String[] getPrimitiveStringArray(Object a0) { throw new UnsupportedOperationException(); }
  public static String getScheme(javax.servlet.http.HttpServletRequest a0) {
    return a0.getScheme();
  }
  public static String getScreenNameFromZuid(Long a0) {
    com.adventnet.appcreator.user.CreatorUser user = a0 == null ? null : com.adventnet.appcreator.user.CreatorUser.getUserByZuid(a0);
    return user != null ? user.getLoginName() : null;
  }
  public static java.util.HashMap<Long,String> getScreenNameFromZuid(Long[] a0) {
    java.util.HashMap<Long, String> names = new java.util.HashMap<Long, String>();
    for (Long zuid : a0) {
      names.put(zuid, getScreenNameFromZuid(zuid));
    }
    return names;
  }
  public static String getServerPrefix(javax.servlet.http.HttpServletRequest a0) {
    return a0.getScheme() + "://" + a0.getServerName() + ":" + a0.getServerPort();
  }
  public static long getTotalAppCount(String a0) { throw new UnsupportedOperationException(); }
  public static String getTrace(Exception a0) {
    java.io.StringWriter out = new java.io.StringWriter();
    a0.printStackTrace(new java.io.PrintWriter(out));
    return out.toString();
  }
  public static Long getZUIDfromEmailID(String a0) {
    com.adventnet.appcreator.user.CreatorUser user = com.adventnet.appcreator.user.CreatorUser.getUserByEmail(a0);
    return user != null ? user.getZUID() : null;
  }
  public static com.adventnet.appcreator.bean.ZohoCreatorBean getZohoCreatorBean(String a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.appcreator.bean.ZohoCreatorBean getZohoCreatorBeanST(String a0) { throw new UnsupportedOperationException(); }
  public static Long getZohoSpaceId() {
    return CreatorIAMUtil.getCurrentZuid();
  }
  public static Long getZuidFromScreenName(String a0) {
    com.adventnet.appcreator.user.CreatorUser user = com.adventnet.appcreator.user.CreatorUser.getUserByLoginName(a0);
    return user != null ? user.getZUID() : null;
  }
  public static void newUpdateInvitedDetailsfromPublicDb(Object a0, String a1) { throw new UnsupportedOperationException(); }
  public static void setSecuredConnection(String a0, boolean a1) { throw new UnsupportedOperationException(); }
}
