// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class BusinessUtil {
  public BusinessUtil() { }
  public static void changePermission(String a0, String a1, String a2) { throw new UnsupportedOperationException(); }
  public static String changeStatus(String a0, String a1, Object a2) { throw new UnsupportedOperationException(); }
  public static String getRebrandValForKey(String a0) { throw new UnsupportedOperationException(); }
  public static boolean isBusinessFeaturesAllowed(String a0) { throw new UnsupportedOperationException(); }
  public static boolean isNewPopulation() { throw new UnsupportedOperationException(); }
  public static boolean isPaidUser(String a0) { throw new UnsupportedOperationException(); }
  public static void updateCRMField(String a0, String a1, javax.servlet.http.HttpServletRequest a2, String a3, java.util.List<String> a4, boolean a5) { throw new UnsupportedOperationException(); }
}
