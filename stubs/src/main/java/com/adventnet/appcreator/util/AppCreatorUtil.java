// Stand-in for the app-builder engine's helpers: the signed-in user from the sign-in stand-in's headers, the one database of the persistence stand-in for every owner; members not run here throw UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class AppCreatorUtil {
  public AppCreatorUtil() { }
  public static String decode(String a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.ds.query.Criteria filterAllExcludableAppsCriteria() {
    // The engine hides no application here: the criteria holds for every application.
    return new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("WebApplication", "APPLICATION_ID"), null, com.adventnet.ds.query.QueryConstants.NOT_EQUAL);
  }
  public static com.adventnet.ds.query.Criteria filterBasicExcludableAppsCriteria() {
    // The engine hides no application here: the criteria holds for every application.
    return new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("WebApplication", "APPLICATION_ID"), null, com.adventnet.ds.query.QueryConstants.NOT_EQUAL);
  }
  public static com.adventnet.persistence.DataObject getAppDetailsForAppId(long a0) throws com.adventnet.persistence.DataAccessException {
    // The application's row in the owners' store.
    return getPersistence().get("WebApplication", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("WebApplication", "APPLICATION_ID"), a0, com.adventnet.ds.query.QueryConstants.EQUAL));
  }
  public static byte[] getByteArray(java.io.FileInputStream a0) { throw new UnsupportedOperationException(); }
  public static com.adventnet.persistence.ReadOnlyPersistence getCachedPer() {
    return getPersistence();
  }
  public static com.adventnet.persistence.ReadOnlyPersistence getCachedPer(String a0) {
    return getPersistence(a0);
  }
  public static byte[] getDocumentContent(String a0, String a1, String a2, boolean a3) throws java.io.IOException {
    // The file at the path a2 of the file store (the path its upload returned).
    try (java.io.InputStream in = com.zoho.creator.file.CreatorFileAPI.getInstance().getFile(a2)) {
      return in.readAllBytes();
    }
  }
  public static String getEmailFromZuid(Long a0) {
    com.adventnet.appcreator.user.CreatorUser user = com.adventnet.appcreator.user.CreatorUser.getUserByZuid(a0);
    return user != null ? user.getPrimaryEmail() : null;
  }
  public static String getIPAddress(javax.servlet.http.HttpServletRequest a0) {
    return a0.getRemoteAddr();
  }
  public static java.util.Locale getLocale(javax.servlet.http.HttpServletRequest a0) {
    return a0.getLocale();
  }
  public static String getLoginUserEmail() {
    javax.servlet.http.HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
    String email = request != null ? request.getHeader("X-User-Email") : null;
    return email != null ? email : DataModelConstants.PUBLIC_USER_EMAILID;
  }
  public static String getLoginUserName(javax.servlet.http.HttpServletRequest a0) {
    String name = a0.getHeader("X-User-Name");
    return name != null ? name : "Public";
  }
  public static String getLoginUserZuid() {
    javax.servlet.http.HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
    return request != null ? getLoginUserZuid(request) : null;
  }
  public static String getLoginUserZuid(javax.servlet.http.HttpServletRequest a0) {
    return a0.getHeader("X-ZUID");
  }
  public static String getMessage(java.util.Locale a0, String a1) {
    return getMessage(a0, a1, new String[0]);
  }
  public static String getMessage(java.util.Locale a0, String a1, String[] a2) {
    return a2.length == 0 ? a1 : a1 + " " + String.join(" ", a2);
  }
  public static int getNoOfUnPublishedAppsCount(String a0) throws com.adventnet.persistence.DataAccessException {
    // The applications in the space's store (the owners' spaces share one store here).
    return getPersistence(a0).get("WebApplication", (com.adventnet.ds.query.Criteria) null).size("WebApplication");
  }
  public static Long getOwnerZuid() {
    return CreatorIAMUtil.getCurrentZuid();
  }
  public static com.adventnet.persistence.Persistence getPersistence() {
    return store(SPACES);
  }
  public static com.adventnet.persistence.Persistence getPersistence(Object a0) {
    return store("Public".equals(String.valueOf(a0)) ? PUBLIC : SPACES);
  }
  public static com.adventnet.persistence.Persistence getPersistenceLite() {
    return getPersistence();
  }
  public static String[] getPrimitiveStringArray(Object a0) {
    if (a0 == null) {
      return new String[0];
    }
    if (a0 instanceof String) {
      return ((String) a0).isEmpty() ? new String[0] : ((String) a0).split(",");
    }
    java.util.List<String> out = new java.util.ArrayList<String>();
    for (Object o : a0 instanceof java.util.Collection ? ((java.util.Collection<?>) a0).toArray() : (Object[]) a0) {
      out.add(String.valueOf(o));
    }
    return out.toArray(new String[0]);
  }
  public static String getScheme(javax.servlet.http.HttpServletRequest a0) {
    return a0.getScheme();
  }
  public static String getScreenNameFromZuid(Long a0) {
    com.adventnet.appcreator.user.CreatorUser user = a0 == null ? null : com.adventnet.appcreator.user.CreatorUser.getUserByZuid(a0);
    return user != null ? user.getLoginName() : null;
  }
  public static java.util.HashMap<Long,String> getScreenNameFromZuid(Long[] a0) {
    java.util.HashMap<Long, String> names = new java.util.HashMap<Long, String>();
    for (Long zuid : a0) {
      names.put(zuid, getScreenNameFromZuid(zuid));
    }
    return names;
  }
  public static String getServerPrefix(javax.servlet.http.HttpServletRequest a0) {
    return a0.getScheme() + "://" + a0.getServerName() + ":" + a0.getServerPort();
  }
  public static long getTotalAppCount(String a0) { throw new UnsupportedOperationException(); }
  public static String getTrace(Exception a0) {
    java.io.StringWriter out = new java.io.StringWriter();
    a0.printStackTrace(new java.io.PrintWriter(out));
    return out.toString();
  }
  public static Long getZUIDfromEmailID(String a0) {
    com.adventnet.appcreator.user.CreatorUser user = com.adventnet.appcreator.user.CreatorUser.getUserByEmail(a0);
    return user != null ? user.getZUID() : null;
  }
  public static com.adventnet.appcreator.bean.ZohoCreatorBean getZohoCreatorBean(String a0) {
    return new com.adventnet.appcreator.bean.ZohoCreatorBean(a0);
  }
  public static com.adventnet.appcreator.bean.ZohoCreatorBean getZohoCreatorBeanST(String a0) { throw new UnsupportedOperationException(); }
  public static Long getZohoSpaceId() {
    return CreatorIAMUtil.getCurrentZuid();
  }
  public static Long getZuidFromScreenName(String a0) {
    com.adventnet.appcreator.user.CreatorUser user = com.adventnet.appcreator.user.CreatorUser.getUserByLoginName(a0);
    return user != null ? user.getZUID() : null;
  }
  public static void newUpdateInvitedDetailsfromPublicDb(Object a0, String a1) { throw new UnsupportedOperationException(); }
  public static void setSecuredConnection(String a0, boolean a1) {
    // The stand-in serves every application over the same connection: it keeps no per-application setting.
  }

  /** The owners' spaces share one schema, the "Public" store (the gallery) has its own; db.url names the latter as its currentSchema for plain JDBC use. */
  private static final String SPACES = "platform_spaces";
  private static final String PUBLIC = "platform_public";
  private static final java.util.Set<String> PROVISIONED = java.util.concurrent.ConcurrentHashMap.newKeySet();

  /**
   * The persistence stand-in bound to one store: each call runs in its own transaction on a connection
   * whose search_path is the store's schema; a store gets the platform's tables (platform-schema.sql) on first use.
   */
  private static com.adventnet.persistence.Persistence store(String schema) {
    com.adventnet.persistence.Persistence target = com.adventnet.persistence.PersistenceUtil.getPersistence();
    return (com.adventnet.persistence.Persistence) java.lang.reflect.Proxy.newProxyInstance(
        com.adventnet.persistence.Persistence.class.getClassLoader(), new Class<?>[] {com.adventnet.persistence.Persistence.class},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(target, args);
          }
          try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getDataSource().getConnection()) {
            provision(con, schema);
            try (java.sql.Statement st = con.createStatement()) {
              st.execute("SET search_path TO " + schema);
            }
            com.adventnet.persistence.internal.Transactions previous = com.adventnet.persistence.internal.Transactions.begin(con);
            try {
              Object result = method.invoke(target, args);
              con.commit();
              return result;
            } catch (java.lang.reflect.InvocationTargetException e) {
              con.rollback();
              throw e.getCause();
            } finally {
              com.adventnet.persistence.internal.Transactions.restore(previous);
            }
          }
        });
  }

  private static void provision(java.sql.Connection con, String schema) throws Exception {
    if (PROVISIONED.contains(schema)) {
      return;
    }
    synchronized (PROVISIONED) {
      if (PROVISIONED.contains(schema)) {
        return;
      }
      java.io.InputStream in = AppCreatorUtil.class.getClassLoader().getResourceAsStream("platform-schema.sql");
      if (in == null) {
        throw new IllegalStateException("platform-schema.sql is not on the class path");
      }
      String ddl;
      try {
        ddl = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
      } finally {
        in.close();
      }
      try (java.sql.Statement st = con.createStatement()) {
        st.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
        st.execute("SET search_path TO " + schema);
        st.execute(ddl);
      }
      PROVISIONED.add(schema);
    }
  }
}
