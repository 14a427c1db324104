// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.live.util;

public class LiveUtil {
  public LiveUtil() { }
  public static class checkC5AccountProperty {
    public checkC5AccountProperty() { }
    public static void set(boolean a0) { throw new UnsupportedOperationException(); }
  }
}
