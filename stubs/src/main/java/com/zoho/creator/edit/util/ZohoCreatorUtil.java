// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.edit.util;

public class ZohoCreatorUtil {
  public static boolean IS_ONPREMISE;
  public ZohoCreatorUtil() { }
  public static String createWorkspace(javax.servlet.http.HttpServletRequest a0, com.adventnet.appcreator.user.CreatorUser a1, boolean a2, boolean a3) { throw new UnsupportedOperationException(); }
  public static void createWorkspace(javax.servlet.http.HttpServletRequest a0, com.zoho.creator.authorization.user.CreatorUser a1, boolean a2, boolean a3) { throw new UnsupportedOperationException(); }
  /** The letter icon of the name name: its first letter or digit, in capitals ("A" for none). */
  public static String getAlphabetIcon(Object name) {
    String letters = String.valueOf(name).replaceAll("[^\\p{L}\\p{N}]", "");
    return letters.isEmpty() ? "A" : letters.substring(0, 1).toUpperCase();
  }
  /** The letter icon icon's colour: one of the icon colours, the same for the same letter. */
  public static String getDefaultIconColor(String icon) { return ICON_COLORS[icon.charAt(0) % ICON_COLORS.length]; }
  private static final String[] ICON_COLORS = {"#e8564f", "#f2994a", "#27ae60", "#2d9cdb", "#9b51e0", "#56ccf2"};
  public static String getLoginUserZuid() { throw new UnsupportedOperationException(); }
  public static boolean isAccountCreator5() {
    // The accounts here are of the engine's current version (see SpaceUtil.Version).
    return false;
  }
  public static boolean isNewLiveDefault(String a0) { throw new UnsupportedOperationException(); }
}
