// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class AppScriptUtil {
  public AppScriptUtil() { }
  public static String byteToStringUTFSupport(java.io.ByteArrayInputStream a0) { throw new UnsupportedOperationException(); }
  public static String generateDelugeFmNameWithAppid(Object a0, String a1, java.util.List a2, String a3) { throw new UnsupportedOperationException(); }
  /** Requests the URL a0 with the method a1 and reads the answer as properties. */
  public static java.util.Properties getContent(String a0, String a1) throws java.io.IOException {
    java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(a0).openConnection();
    con.setRequestMethod(a1);
    java.util.Properties props = new java.util.Properties();
    try (java.io.InputStream in = con.getInputStream()) {
      props.load(in);
    }
    return props;
  }
  public static com.adventnet.appcreator.bean.DelugeScriptLocal getScriptBean(String a0) { throw new UnsupportedOperationException(); }
  public static java.util.List populateApp(String a0, String a1, String a2, boolean a3, Object a4, com.adventnet.appcreator.objects.CreatorRequest a5) { throw new UnsupportedOperationException(); }
  public static void updateReportsMappingTableinPublicDB(Long a0, String a1, Object a2, Long a3, int a4) { throw new UnsupportedOperationException(); }
}
