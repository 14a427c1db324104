// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class StaticResUtil {
  public StaticResUtil() { }
  public static boolean isStaticResourceOrExcludeURI(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
}
