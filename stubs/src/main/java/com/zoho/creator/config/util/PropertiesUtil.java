// Stand-in for the app-builder engine's properties: from the settings creator.production, creator.image.server, creator.css.server, creator.static.label, creator.server.name, creator.dev.setup, creator.domain and service.<name>; members not run here throw UnsupportedOperationException.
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
    public static String getCssServer() {
      return System.getProperty("creator.css.server", "localhost");
    }
    public static String getImageServer() {
    return System.getProperty("creator.image.server", "");
  }
    public static Boolean getIsDevSetup() {
      return Boolean.getBoolean("creator.dev.setup");
    }
    public static String getServerName() {
      return System.getProperty("creator.server.name", "localhost");
    }
    public static String getZCStaticLabel() {
      return System.getProperty("creator.static.label", "static");
    }
  }
  public static class ZCProperties {
    public ZCProperties() { }
    public static String getCreatorDomain() {
      return System.getProperty("creator.domain", ".localhost");
    }
    public static String getHttpsServiceUrl(String name) {
      // A named service's address, from the setting service.<name>; the sign-in service's defaults to the sign-in stand-in's own.
      return System.getProperty("service." + name, "iamurl".equals(name) ? com.adventnet.iam.IAMProxy.getIAMServerURL() : "https://localhost/" + name);
    }
  }
}
