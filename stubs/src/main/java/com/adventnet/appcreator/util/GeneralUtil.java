// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class GeneralUtil {
  public GeneralUtil() { }
  public static java.util.Locale getLocale(String a0) { throw new UnsupportedOperationException(); }
}
