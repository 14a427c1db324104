// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class SpaceFilter {
  public SpaceFilter() { }
  public static class c6SignupUrls {
    public c6SignupUrls() { }
    public static boolean contains(String a0) { throw new UnsupportedOperationException(); }
  }
}
