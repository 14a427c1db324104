// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class CreatorIAMUtil {
  public CreatorIAMUtil() { }
  public static javax.servlet.http.HttpServletRequest getCurrentRequest() { throw new UnsupportedOperationException(); }
  public static com.adventnet.appcreator.user.CreatorUser getCurrentUser() { throw new UnsupportedOperationException(); }
  public static Long getCurrentZuid() { throw new UnsupportedOperationException(); }
  public static String getIAMServerURL() { throw new UnsupportedOperationException(); }
}
