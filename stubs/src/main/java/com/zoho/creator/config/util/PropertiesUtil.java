// Stand-in for the app-builder engine's properties: from the settings creator.production, creator.image.server and creator.domain; members not run here throw UnsupportedOperationException.
package com.zoho.creator.config.util;

public class PropertiesUtil {
  public PropertiesUtil() { }
  public static class SASProperties {
    public SASProperties() { }
    public static boolean isProduction() {
    return Boolean.getBoolean("creator.production");
  }
  }
  public static class StaticResource {
    public StaticResource() { }
    public static String getCssServer() { throw new UnsupportedOperationException(); }
    public static String getImageServer() {
    return System.getProperty("creator.image.server", "");
  }
    public static Boolean getIsDevSetup() { throw new UnsupportedOperationException(); }
    public static String getServerName() { throw new UnsupportedOperationException(); }
    public static String getZCStaticLabel() { throw new UnsupportedOperationException(); }
  }
  public static class ZCProperties {
    public ZCProperties() { }
    public static String getCreatorDomain() {
      return System.getProperty("creator.domain", ".localhost");
    }
    public static String getHttpsServiceUrl(String a0) { throw new UnsupportedOperationException(); }
  }
}
