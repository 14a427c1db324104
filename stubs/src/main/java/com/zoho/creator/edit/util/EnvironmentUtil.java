// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.edit.util;

public class EnvironmentUtil {
  public EnvironmentUtil() { }
  public static java.util.Map<Long,Long> getBaseAppId_Vs_EnvAppID(long a0) { throw new UnsupportedOperationException(); }
}
