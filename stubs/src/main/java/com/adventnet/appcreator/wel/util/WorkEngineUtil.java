// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.wel.util;

public class WorkEngineUtil {
  public static String APIKEY;
  public WorkEngineUtil() { }
  public static String getISCScope(int a0) { throw new UnsupportedOperationException(); }
  public static int getServiceID(String a0) { throw new UnsupportedOperationException(); }
}
