// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.security;

public class AppCreatorAuthUtil {
  public AppCreatorAuthUtil() { }
  public static void addUser(String a0, String a1, String a2) { throw new UnsupportedOperationException(); }
}
