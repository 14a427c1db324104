// Stand-in for the app-builder engine's helpers: the signed-in user from the sign-in stand-in's headers; each owner's space is its own schema of the persistence stand-in's database (the gallery, "Public", has one too), and the ids made in a space carry its id (id / ID_SPAN); members not run here throw UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class AppCreatorUtil {
  public AppCreatorUtil() { }
  /** A value that the browser sent URL-encoded. */
  public static String decode(String value) {
    return value == null ? null : java.net.URLDecoder.decode(value, java.nio.charset.StandardCharsets.UTF_8);
  }
  public static com.adventnet.ds.query.Criteria filterAllExcludableAppsCriteria() {
    // The engine hides no application here: the criteria holds for every application.
    return new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("WebApplication", "APPLICATION_ID"), null, com.adventnet.ds.query.QueryConstants.NOT_EQUAL);
  }
  public static com.adventnet.ds.query.Criteria filterBasicExcludableAppsCriteria() {
    // The engine hides no application here: the criteria holds for every application.
    return new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("WebApplication", "APPLICATION_ID"), null, com.adventnet.ds.query.QueryConstants.NOT_EQUAL);
  }
  public static com.adventnet.persistence.DataObject getAppDetailsForAppId(long appId) throws com.adventnet.persistence.DataAccessException {
    // The application's row in the space its id names.
    return getPersistence(appId).get("WebApplication", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("WebApplication", "APPLICATION_ID"), appId, com.adventnet.ds.query.QueryConstants.EQUAL));
  }
  public static byte[] getByteArray(java.io.FileInputStream in) throws java.io.IOException {
    return in.readAllBytes();
  }
  public static com.adventnet.persistence.ReadOnlyPersistence getCachedPer() {
    return getPersistence();
  }
  public static com.adventnet.persistence.ReadOnlyPersistence getCachedPer(String spaceId) {
    return getPersistence(spaceId);
  }
  public static byte[] getDocumentContent(String a0, String a1, String filePath, boolean a3) throws java.io.IOException {
    // The file at the path filePath of the file store (the path its upload returned).
    try (java.io.InputStream in = com.zoho.creator.file.CreatorFileAPI.getInstance().getFile(filePath)) {
      return in.readAllBytes();
    }
  }
  public static String getEmailFromZuid(Long zuid) {
    com.adventnet.appcreator.user.CreatorUser user = com.adventnet.appcreator.user.CreatorUser.getUserByZuid(zuid);
    return user != null ? user.getPrimaryEmail() : null;
  }
  public static String getIPAddress(javax.servlet.http.HttpServletRequest request) {
    return request.getRemoteAddr();
  }
  public static java.util.Locale getLocale(javax.servlet.http.HttpServletRequest request) {
    return request.getLocale();
  }
  public static String getLoginUserEmail() {
    javax.servlet.http.HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
    String email = request != null ? request.getHeader("X-User-Email") : null;
    return email != null ? email : DataModelConstants.PUBLIC_USER_EMAILID;
  }
  public static String getLoginUserName(javax.servlet.http.HttpServletRequest request) {
    String name = request.getHeader("X-User-Name");
    return name != null ? name : "Public";
  }
  public static String getLoginUserZuid() {
    javax.servlet.http.HttpServletRequest request = com.adventnet.iam.security.SecurityUtil.getCurrentRequest();
    return request != null ? getLoginUserZuid(request) : null;
  }
  public static String getLoginUserZuid(javax.servlet.http.HttpServletRequest request) {
    return request.getHeader("X-ZUID");
  }
  public static String getMessage(java.util.Locale locale, String key) {
    return getMessage(locale, key, new String[0]);
  }
  public static String getMessage(java.util.Locale locale, String key, String[] args) {
    return args.length == 0 ? key : key + " " + String.join(" ", args);
  }
  public static int getNoOfUnPublishedAppsCount(String spaceId) throws com.adventnet.persistence.DataAccessException {
    // The applications in the space's store.
    return getPersistence(spaceId).get("WebApplication", (com.adventnet.ds.query.Criteria) null).size("WebApplication");
  }
  public static Long getOwnerZuid() {
    return CreatorIAMUtil.getCurrentZuid();
  }
  public static com.adventnet.persistence.Persistence getPersistence() {
    return getPersistence(null);
  }
  /** The store of the space spaceKey: "Public" (the gallery), a space's id, its screen name, or an id made in it; null: the current space. */
  public static com.adventnet.persistence.Persistence getPersistence(Object spaceKey) {
    if ("Public".equals(String.valueOf(spaceKey))) {
      return store(PUBLIC, null);
    }
    Long space = spaceKey == null ? getCurrentSpace() : String.valueOf(spaceKey).matches("\\d+") ? spaceOf(Long.parseLong(String.valueOf(spaceKey))) : getZuidFromScreenName(String.valueOf(spaceKey));
    return space == null ? store(NO_SPACE, null) : store(SPACE + space, space);
  }
  /** The current space: the one a scheduled task or scoped work runs in, else the signed-in user's own, else the one the request names (sharedBy). */
  public static Long getCurrentSpace() {
    if (TASK_SPACE.get() != null) {
      return TASK_SPACE.get();
    }
    Long zuid = CreatorIAMUtil.getCurrentZuid();
    javax.servlet.http.HttpServletRequest request = CreatorIAMUtil.getCurrentRequest();
    Object named = zuid == null && request != null ? request.getAttribute("sharedBy") : null;
    return zuid != null ? zuid : named != null ? Long.valueOf(String.valueOf(named)) : null;
  }
  /** Runs the work (a scheduled task, a scoped bean's) in the space given. */
  public static <T> T runInSpace(Long space, java.util.function.Supplier<T> work) {
    Long previous = TASK_SPACE.get();
    TASK_SPACE.set(space);
    try {
      return work.get();
    } finally {
      TASK_SPACE.set(previous);
    }
  }
  /** The space of a number: a known user's id is his space; an id made in a space carries the space's id; else the number is a space's id. */
  private static Long spaceOf(long id) {
    return id >= ID_SPAN && com.adventnet.appcreator.user.CreatorUser.getUserByZuid(id) == null ? Long.valueOf(id / ID_SPAN) : Long.valueOf(id);
  }
  public static com.adventnet.persistence.Persistence getPersistenceLite() {
    return getPersistence();
  }
  public static String[] getPrimitiveStringArray(Object values) {
    if (values == null) {
      return new String[0];
    }
    if (values instanceof String) {
      return ((String) values).isEmpty() ? new String[0] : ((String) values).split(",");
    }
    java.util.List<String> out = new java.util.ArrayList<String>();
    for (Object o : values instanceof java.util.Collection ? ((java.util.Collection<?>) values).toArray() : (Object[]) values) {
      out.add(String.valueOf(o));
    }
    return out.toArray(new String[0]);
  }
  public static String getScheme(javax.servlet.http.HttpServletRequest request) {
    return request.getScheme();
  }
  public static String getScreenNameFromZuid(Long zuid) {
    com.adventnet.appcreator.user.CreatorUser user = zuid == null ? null : com.adventnet.appcreator.user.CreatorUser.getUserByZuid(zuid);
    return user != null ? user.getLoginName() : null;
  }
  public static java.util.HashMap<Long,String> getScreenNameFromZuid(Long[] zuids) {
    java.util.HashMap<Long, String> names = new java.util.HashMap<Long, String>();
    for (Long zuid : zuids) {
      names.put(zuid, getScreenNameFromZuid(zuid));
    }
    return names;
  }
  public static String getServerPrefix(javax.servlet.http.HttpServletRequest request) {
    return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
  }
  public static long getTotalAppCount(String spaceId) throws com.adventnet.persistence.DataAccessException {
    return getNoOfUnPublishedAppsCount(spaceId);
  }
  public static String getTrace(Exception exception) {
    java.io.StringWriter out = new java.io.StringWriter();
    exception.printStackTrace(new java.io.PrintWriter(out));
    return out.toString();
  }
  public static Long getZUIDfromEmailID(String emailId) {
    com.adventnet.appcreator.user.CreatorUser user = com.adventnet.appcreator.user.CreatorUser.getUserByEmail(emailId);
    return user != null ? user.getZUID() : null;
  }
  public static com.adventnet.appcreator.bean.ZohoCreatorBean getZohoCreatorBean(String space) {
    return new com.adventnet.appcreator.bean.ZohoCreatorBean(space);
  }
  public static com.adventnet.appcreator.bean.ZohoCreatorBean getZohoCreatorBeanST(String a0) { throw new UnsupportedOperationException(); }
  public static Long getZohoSpaceId() {
    return CreatorIAMUtil.getCurrentZuid();
  }
  public static Long getZuidFromScreenName(String screenName) {
    // A user's login name names his own space; an organisation's screen name its workspace.
    com.adventnet.appcreator.user.CreatorUser user = com.adventnet.appcreator.user.CreatorUser.getUserByLoginName(screenName);
    com.adventnet.persistence.Row org = user != null ? null : com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("SCREEN_NAME", screenName);
    return user != null ? user.getZUID() : org != null && Integer.valueOf(1).equals(org.get("TYPE")) ? org.getLong("ZID") : null;
  }
  public static void newUpdateInvitedDetailsfromPublicDb(Object a0, String a1) { throw new UnsupportedOperationException(); }
  public static void setSecuredConnection(String a0, boolean a1) {
    // The stand-in serves every application over the same connection: it keeps no per-application setting.
  }

  /** Each owner's space has its schema platform_space_<id>, the "Public" store (the gallery) its own; db.url names the latter as its currentSchema for plain JDBC use. */
  private static final String SPACE = "platform_space_";
  private static final String PUBLIC = "platform_public";
  /** The store of calls that name no space (a visitor outside any space). */
  private static final String NO_SPACE = "platform_spaces";
  /** The ids made in the space s start at s * ID_SPAN. */
  private static final long ID_SPAN = 1000000L;
  private static final ThreadLocal<Long> TASK_SPACE = new ThreadLocal<Long>();
  private static final java.util.Set<String> PROVISIONED = java.util.concurrent.ConcurrentHashMap.newKeySet();

  /**
   * The persistence stand-in bound to one store: each call runs in its own transaction on a connection
   * whose search_path is the store's schema; a store gets the platform's tables (platform-schema.sql) on first use.
   */
  private static com.adventnet.persistence.Persistence store(String schema, Long space) {
    com.adventnet.persistence.Persistence target = com.adventnet.persistence.PersistenceUtil.getPersistence();
    return (com.adventnet.persistence.Persistence) java.lang.reflect.Proxy.newProxyInstance(
        com.adventnet.persistence.Persistence.class.getClassLoader(), new Class<?>[] {com.adventnet.persistence.Persistence.class},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(target, args);
          }
          try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getDataSource().getConnection()) {
            provision(con, schema, space);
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

  private static void provision(java.sql.Connection con, String schema, Long space) throws Exception {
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
        if (space != null) {
          // A space's ids start at its own range, so an id tells the space it was made in.
          java.util.List<String> sequences = new java.util.ArrayList<String>();
          try (java.sql.ResultSet rs = st.executeQuery("SELECT pg_get_serial_sequence(table_schema || '.' || table_name, column_name) FROM information_schema.columns WHERE table_schema = '" + schema + "' AND is_identity = 'YES'")) {
            while (rs.next()) {
              sequences.add(rs.getString(1));
            }
          }
          for (String sequence : sequences) {
            st.execute("SELECT setval('" + sequence + "', " + space * ID_SPAN + ", false) FROM " + sequence + " WHERE last_value < " + space * ID_SPAN);
          }
        }
      }
      PROVISIONED.add(schema);
    }
  }
}
