// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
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
  public static String getEmailFromZuid(Long a0) { throw new UnsupportedOperationException(); }
  public static String getIPAddress(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
  public static java.util.Locale getLocale(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
  public static String getLoginUserEmail() { throw new UnsupportedOperationException(); }
  public static String getLoginUserName(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
  public static String getLoginUserZuid() { throw new UnsupportedOperationException(); }
  public static String getLoginUserZuid(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
  public static String getMessage(java.util.Locale a0, String a1) { throw new UnsupportedOperationException(); }
  public static String getMessage(java.util.Locale a0, String a1, String[] a2) { throw new UnsupportedOperationException(); }
  public static int getNoOfUnPublishedAppsCount(String a0) { throw new UnsupportedOperationException(); }
  public static Long getOwnerZuid() { throw new UnsupportedOperationException(); }
  public static com.adventnet.persistence.Persistence getPersistence() { throw new UnsupportedOperationException(); }
  public static com.adventnet.persistence.Persistence getPersistence(Object a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.persistence.Persistence getPersistenceLite() { throw new UnsupportedOperationException(); }
  public static String[] getPrimitiveStringArray(Object a0) { throw new UnsupportedOperationException(); }
  public static String getScheme(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
  public static String getScreenNameFromZuid(Long a0) { throw new UnsupportedOperationException(); }
  public static java.util.HashMap<Long,String> getScreenNameFromZuid(Long[] a0) { throw new UnsupportedOperationException(); }
  public static String getServerPrefix(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
  public static long getTotalAppCount(String a0) { throw new UnsupportedOperationException(); }
  public static String getTrace(Exception a0) { throw new UnsupportedOperationException(); }
  public static Long getZUIDfromEmailID(String a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.appcreator.bean.ZohoCreatorBean getZohoCreatorBean(String a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.appcreator.bean.ZohoCreatorBean getZohoCreatorBeanST(String a0) { throw new UnsupportedOperationException(); }
  public static Long getZohoSpaceId() { throw new UnsupportedOperationException(); }
  public static Long getZuidFromScreenName(String a0) { throw new UnsupportedOperationException(); }
  public static void newUpdateInvitedDetailsfromPublicDb(Object a0, String a1) { throw new UnsupportedOperationException(); }
  public static void setSecuredConnection(String a0, boolean a1) { throw new UnsupportedOperationException(); }
}
