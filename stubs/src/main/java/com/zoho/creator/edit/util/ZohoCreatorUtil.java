// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.edit.util;

public class ZohoCreatorUtil {
  public static boolean IS_ONPREMISE;
  public ZohoCreatorUtil() { }
  public static String createWorkspace(javax.servlet.http.HttpServletRequest a0, com.adventnet.appcreator.user.CreatorUser a1, boolean a2, boolean a3) { throw new UnsupportedOperationException(); }
  public static void createWorkspace(javax.servlet.http.HttpServletRequest a0, com.zoho.creator.authorization.user.CreatorUser a1, boolean a2, boolean a3) { throw new UnsupportedOperationException(); }
  public static String getAlphabetIcon(Object a0) { throw new UnsupportedOperationException(); }
  public static String getDefaultIconColor(String a0) { throw new UnsupportedOperationException(); }
  public static String getLoginUserZuid() { throw new UnsupportedOperationException(); }
  public static boolean isAccountCreator5() {
    // The accounts here are of the engine's current version (see SpaceUtil.Version).
    return false;
  }
  public static boolean isNewLiveDefault(String a0) { throw new UnsupportedOperationException(); }
}
