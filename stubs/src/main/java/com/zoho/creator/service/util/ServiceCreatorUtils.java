// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.service.util;

public class ServiceCreatorUtils {
  public static java.util.Set<String> SERVICE_CREATOR_SERVER_NAMES;
  public ServiceCreatorUtils() { }
  public static void changePrimaryEmail(String a0, Object a1, Object a2) { throw new UnsupportedOperationException(); }
  public static Long getDevAppIdBySubdomain(String a0, String a1) { throw new UnsupportedOperationException(); }
}
