// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class ShareUtil {
  public ShareUtil() { }
  public static void addToWorkSpaceApps(String a0, String a1, String a2) { throw new UnsupportedOperationException(); }
  public static void removeAccessibleApp(long a0, long a1, long a2) { throw new UnsupportedOperationException(); }
  public static void removeAccessibleNonEnvApp(long a0, long a1, long a2) { throw new UnsupportedOperationException(); }
  public static void removeUserShare(String a0, long a1, Object a2) { throw new UnsupportedOperationException(); }
}
