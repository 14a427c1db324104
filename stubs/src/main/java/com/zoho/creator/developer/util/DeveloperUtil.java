// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.developer.util;

public class DeveloperUtil {
  public DeveloperUtil() { }
  public static Object getScreenshotsUrl(String a0, long a1) { throw new UnsupportedOperationException(); }
}
