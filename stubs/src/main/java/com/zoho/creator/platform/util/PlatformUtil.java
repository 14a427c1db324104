// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.platform.util;

public class PlatformUtil {
  public PlatformUtil() { }
  public static String getServerName(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
}
