// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class ConfigUtil {
  public ConfigUtil() { }
  public static String getConfigDirPath() { throw new UnsupportedOperationException(); }
  public static String getCreatorConfDir() { throw new UnsupportedOperationException(); }
}
