// Stand-in for the maker's app-builder engine: the members the platform calls (an application script is not interpreted: populating it makes the application's row, named as the script names it, in the space); one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class AppScriptUtil {
  public AppScriptUtil() { }
  public static String byteToStringUTFSupport(java.io.ByteArrayInputStream in) { return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8); }
  /** The script name of the display name displayName (a form's or a field's, type): its letters and digits, joined by underscores. */
  public static String generateDelugeFmNameWithAppid(Object a0, String displayName, java.util.List a2, String type) {
    String name = displayName.trim().replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_+|_+$", "");
    return name.isEmpty() || Character.isDigit(name.charAt(0)) ? type + "_" + name : name;
  }
  /** Requests the URL url with the method method and reads the answer as properties. */
  public static java.util.Properties getContent(String url, String method) throws java.io.IOException {
    java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
    con.setRequestMethod(method);
    java.util.Properties props = new java.util.Properties();
    try (java.io.InputStream in = con.getInputStream()) {
      props.load(in);
    }
    return props;
  }
  public static com.adventnet.appcreator.bean.DelugeScriptLocal getScriptBean(String a0) { throw new UnsupportedOperationException(); }
  /** Makes the application that the script delugeScript names in the space space; the list holds its link name first. */
  public static java.util.List populateApp(String delugeScript, String space, String a2, boolean a3, Object a4, com.adventnet.appcreator.objects.CreatorRequest populateRequest) throws com.adventnet.persistence.DataAccessException {
    java.util.regex.Matcher name = java.util.regex.Pattern.compile("^\\s*application\\s+\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(delugeScript);
    if (!name.find()) {
      throw new IllegalArgumentException("The script names no application");
    }
    String appName = name.group(1).replaceAll("\\\\(.)", "$1");
    com.adventnet.persistence.Persistence pers = AppCreatorUtil.getPersistence(space);
    String base = appName.trim().toLowerCase().replaceAll("[^a-z0-9]+", "-");
    String linkName = base;
    for (int i = 2; pers.get("WebApplication", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("WebApplication", "LINK_NAME"), linkName, com.adventnet.ds.query.QueryConstants.EQUAL)).getRow("WebApplication") != null; i++) {
      linkName = base + "-" + i;
    }
    com.adventnet.persistence.DataObject dobj = pers.constructDataObject();
    com.adventnet.persistence.Row app = new com.adventnet.persistence.Row("WebApplication");
    app.set("APPLICATION_NAME", appName);
    app.set("LINK_NAME", linkName);
    app.set("APP_TYPE", 1);
    app.set("STATUS", 0);
    dobj.addRow(app);
    pers.add(dobj);
    return new java.util.ArrayList<Object>(java.util.List.of(linkName));
  }
  public static void updateReportsMappingTableinPublicDB(Long a0, String a1, Object a2, Long a3, int a4) { throw new UnsupportedOperationException(); }
}
