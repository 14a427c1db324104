// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.config.util;

public class PropertiesUtil {
  public PropertiesUtil() { }
  public static class SASProperties {
    public SASProperties() { }
    public static boolean isProduction() { throw new UnsupportedOperationException(); }
  }
  public static class StaticResource {
    public StaticResource() { }
    public static String getCssServer() { throw new UnsupportedOperationException(); }
    public static String getImageServer() { throw new UnsupportedOperationException(); }
    public static Boolean getIsDevSetup() { throw new UnsupportedOperationException(); }
    public static String getServerName() { throw new UnsupportedOperationException(); }
    public static String getZCStaticLabel() { throw new UnsupportedOperationException(); }
  }
  public static class ZCProperties {
    public ZCProperties() { }
    public static String getCreatorDomain() { throw new UnsupportedOperationException(); }
    public static String getHttpsServiceUrl(String a0) { throw new UnsupportedOperationException(); }
  }
}
