// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class DateTimeUtil {
  public DateTimeUtil() { }
  public static String getGMTDiffernce(java.util.TimeZone a0) { throw new UnsupportedOperationException(); }
}
