// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam;

public class IAMUtil {
  public IAMUtil() { }
  public static javax.servlet.http.HttpServletRequest getCurrentRequest() { throw new UnsupportedOperationException(); }
  public static String getCurrentTicket() { throw new UnsupportedOperationException(); }
  public static boolean isValidEmailId(String a0) { throw new UnsupportedOperationException(); }
}
