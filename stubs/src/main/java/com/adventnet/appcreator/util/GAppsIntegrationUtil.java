// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class GAppsIntegrationUtil {
  public static String ACCOUNT_CLOSED;
  public GAppsIntegrationUtil() { }
  public static boolean isGAppsUser() { throw new UnsupportedOperationException(); }
}
