// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class GeneralUtil {
  public GeneralUtil() { }
  /** The user's locale: the stand-in's users keep none, so the server's default. */
  public static java.util.Locale getLocale(String zuid) { return java.util.Locale.getDefault(); }
}
