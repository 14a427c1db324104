// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.scheduler.utils;

public class CommonScheduleUtil {
  public CommonScheduleUtil() { }
  public static void enableEvent(Long a0) { throw new UnsupportedOperationException(); }
}
