// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam.security;

public class SecurityUtil {
  public SecurityUtil() { }
  public static String getCSRFCookie(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
  public static String getCSRFParamName(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
  public static javax.servlet.http.HttpServletRequest getCurrentRequest() { throw new UnsupportedOperationException(); }
  public static javax.xml.parsers.DocumentBuilder getDocumentBuilder() { throw new UnsupportedOperationException(); }
}
