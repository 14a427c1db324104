// Stand-in for the app-builder engine's settings folder: the setting creator.conf.dir (default "conf").
package com.adventnet.appcreator.util;

public class ConfigUtil {
  public ConfigUtil() { }
  public static String getConfigDirPath() {
    return getCreatorConfDir();
  }
  public static String getCreatorConfDir() {
    return System.getProperty("creator.conf.dir", "conf");
  }
}
