// Stand-in for the app-builder engine's bean of a space (a user's own workspace, see SpaceUtil): its users in MyUsers, its applications' users, profiles, roles and properties in MyAppUsers, Profiles, Roles and Application_Properties, its files in the file store; members not run here throw UnsupportedOperationException.
package com.adventnet.appcreator.bean;

public class ZohoCreatorBean {
  /** The space's id (its admin's zuid); null: the signed-in user's space. */
  private final String space;
  public ZohoCreatorBean() { this(null); }
  public ZohoCreatorBean(String space) { this.space = space; }
  public String UploadFileToStore(String a0, java.io.File a1, String a2) throws Exception {
    // Stored in the file store under the user's folder; the path is returned.
    String path = "/" + a0 + "/" + System.currentTimeMillis() + "_" + a2;
    try (java.io.InputStream in = new java.io.FileInputStream(a1)) {
      com.zoho.creator.file.CreatorFileAPI.getInstance().addFile(path, in);
    }
    return path;
  }
  public void addOrUpdateAppOwner(Long a0, long a1) { throw new UnsupportedOperationException(); }
  /** A patch of the package version a3 (an application of the space) for the space a5: the application's definition backed up into the file store as /patches/<patch id>.json; returns the patch id. */
  public Long createPatch(Long a0, long a1, String a2, Long a3, String a4, long a5) throws Exception {
    Long patchId = System.currentTimeMillis();
    com.zoho.creator.dmo.util.BackupUtil.backupApplication(getApplication(a3).getApplicationLinkName(), null, "/patches/" + patchId + ".json", false, space);
    return patchId;
  }
  /** Removes the invitation of the address a1 to the space a0 (its user row and its membership); false if there was none. */
  public boolean deleteInvitation(long a0, String a1) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.ds.query.Criteria invited = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", "EMAIL_ID"), a1, com.adventnet.ds.query.QueryConstants.EQUAL).and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", "CONFIRMATION_STATUS"), "INVITED", com.adventnet.ds.query.QueryConstants.EQUAL));
    com.adventnet.appcreator.util.AppCreatorUtil.getPersistence("Public").delete(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "SPACE_ID"), a0, com.adventnet.ds.query.QueryConstants.EQUAL).and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "EMAIL_ID"), a1, com.adventnet.ds.query.QueryConstants.EQUAL)));
    return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(a0).delete(invited) > 0;
  }
  /** Removes the member a1 from the space a0 (his user row and his membership); false if he was none. */
  public boolean deleteMember(long a0, long a1) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.appcreator.util.AppCreatorUtil.getPersistence("Public").delete(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "SPACE_ID"), a0, com.adventnet.ds.query.QueryConstants.EQUAL).and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "ZUID"), a1, com.adventnet.ds.query.QueryConstants.EQUAL)));
    return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(a0).delete(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", "ZUID"), a1, com.adventnet.ds.query.QueryConstants.EQUAL)) > 0;
  }
  public com.zoho.creator.metaobject.ZCAccount getAccount() { throw new UnsupportedOperationException(); }
  public int getActiveUserCount() throws com.adventnet.persistence.DataAccessException {
    return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space).get("MyUsers",
        new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", "STATUS"), "Active", com.adventnet.ds.query.QueryConstants.EQUAL)).size("MyUsers");
  }
  public long getActiveUsersCount() throws com.adventnet.persistence.DataAccessException {
    return getActiveUserCount();
  }
  /** Each application's link name and its owner's user id: the space's super admin owns its applications. */
  public java.util.Map<String,Long> getAppOwnersMap() throws com.adventnet.persistence.DataAccessException {
    java.util.Map<String,Long> owners = new java.util.HashMap<>();
    Long owner = getUserIdFromZuid(getSuperAdminZuid());
    for (com.zoho.creator.entitymodel.appcreator.WebApplication app : getPersonalApps()) {
      owners.put(String.valueOf(app.getLinkName()), owner);
    }
    return owners;
  }
  public java.util.Iterator<com.zoho.creator.entitymodel.appcreator.Application_Properties> getAppPropEntities(Object a0) throws com.adventnet.persistence.DataAccessException {
    return appRows("Application_Properties", a0).stream().map(com.zoho.creator.entitymodel.appcreator.Application_Properties::new).iterator();
  }
  /** The rows of the table (an application's users, profiles, roles or properties) for the space's application a0, in the order they were made. */
  private java.util.List<com.adventnet.persistence.Row> appRows(String table, Object a0) throws com.adventnet.persistence.DataAccessException {
    java.util.List<com.adventnet.persistence.Row> rows = new java.util.ArrayList<>();
    com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space).get(table, new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column(table, "APPLICATION_ID"), Long.valueOf(String.valueOf(a0)), com.adventnet.ds.query.QueryConstants.EQUAL))
        .getRows(table).forEachRemaining(rows::add);
    return rows;
  }
  /** The number of the application a0's users; with a2, of its active ones. */
  public Object getAppUserCount(Object a0, boolean a1, Boolean a2) throws com.adventnet.persistence.DataAccessException {
    return (int) appRows("MyAppUsers", a0).stream().filter(row -> !Boolean.TRUE.equals(a2) || "Active".equals(row.get("STATUS"))).count();
  }
  /** The space's application a0, or null. */
  public com.zoho.creator.metaobject.ZCApplication getApplication(Long a0) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = applicationRow(a0);
    return row == null ? null : new com.zoho.creator.metaobject.ZCApplication(row, space);
  }
  /** The space's WebApplication row of the application a0, or null. */
  private com.adventnet.persistence.Row applicationRow(Long a0) throws com.adventnet.persistence.DataAccessException {
    return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space).get("WebApplication",
        new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("WebApplication", "APPLICATION_ID"), a0, com.adventnet.ds.query.QueryConstants.EQUAL)).getRow("WebApplication");
  }
  public int getCurrentPlanNo() { return com.adventnet.appcreator.util.ZuidVsPlanNew.getInstanceForSpaceId(null).getPlan(); }
  public Object getDevelopmentAppId(Long a0) { throw new UnsupportedOperationException(); }
  public String getEmailFromZuid(long a0) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("ZUID", a0);
    return row == null ? null : (String) row.get("EMAIL_ID");
  }
  /** The space's user row whose column holds the value, or null. */
  private com.adventnet.persistence.Row user(String column, Object value) throws com.adventnet.persistence.DataAccessException {
    return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space).get("MyUsers", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", column), value, com.adventnet.ds.query.QueryConstants.EQUAL)).getRow("MyUsers");
  }
  /** The platform's applications have no development and staging copies (see isEnvironmentEnabledForApp). */
  public java.util.Map<String,Long> getEnvironmentIdMap(Long a0) { return java.util.Map.of(); }
  public java.util.Map<String,String> getEnvironmentNamesMap(Long a0) { throw new UnsupportedOperationException(); }
  /** Whether the engine's optional feature a0 is on: the numbers that the setting creator.features lists (none by default). */
  public boolean getIsFeatureEnabled(int a0) { return java.util.Arrays.asList(System.getProperty("creator.features", "").split(",")).contains(String.valueOf(a0)); }
  /** A package of the space is one of its applications, published in one version known by the application's id; null: no such application. */
  public Long getLatestPublishedVersionId(Long a0) throws com.adventnet.persistence.DataAccessException { return getApplication(a0) == null ? null : a0; }
  public com.zoho.creator.entitymodel.appcreator.MyUsers getMyUserEntity(Long a0) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("USER_ID", a0);
    return row == null ? null : new com.zoho.creator.entitymodel.appcreator.MyUsers(row);
  }
  public long getNextEnvironmentApp(long a0) { throw new UnsupportedOperationException(); }
  public long getOwnerZuid() throws com.adventnet.persistence.DataAccessException { return getSuperAdminZuid(); }
  public com.zoho.creator.metaobject.ZCPackage getPackage(long a0) throws com.adventnet.persistence.DataAccessException { return new com.zoho.creator.metaobject.ZCPackage(applicationRow(a0)); }
  /** The space's applications. */
  public java.util.List<com.zoho.creator.entitymodel.appcreator.WebApplication> getPersonalApps() throws com.adventnet.persistence.DataAccessException {
    java.util.List<com.zoho.creator.entitymodel.appcreator.WebApplication> apps = new java.util.ArrayList<>();
    java.util.Iterator<com.adventnet.persistence.Row> rows = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space).get("WebApplication", (com.adventnet.ds.query.Criteria) null).getRows("WebApplication");
    rows.forEachRemaining(row -> apps.add(new com.zoho.creator.entitymodel.appcreator.WebApplication(row)));
    return apps;
  }
  public java.util.Iterator<com.zoho.creator.entitymodel.appcreator.Profiles> getProfileEntities(Long a0) throws com.adventnet.persistence.DataAccessException {
    return appRows("Profiles", a0).stream().sorted(java.util.Comparator.comparing(row -> row.getLong("PROFILE_ID"))).map(com.zoho.creator.entitymodel.appcreator.Profiles::new).iterator();
  }
  public com.zoho.creator.metaobject.ApplicationResource getResource(Long a0) { throw new UnsupportedOperationException(); }
  public java.util.Iterator<com.zoho.creator.entitymodel.appcreator.Roles> getRoleEntities(Object a0) throws com.adventnet.persistence.DataAccessException {
    return appRows("Roles", a0).stream().sorted(java.util.Comparator.comparing(row -> row.getLong("ROLE_ID"))).map(com.zoho.creator.entitymodel.appcreator.Roles::new).iterator();
  }
  /** The application a0's top role (one without a parent), or null. */
  public com.zoho.creator.entitymodel.appcreator.Roles getRootRoleEntity(Object a0) throws com.adventnet.persistence.DataAccessException {
    return new com.zoho.creator.metaobject.ApplicationResource(space, Long.parseLong(String.valueOf(a0))).getRoleEntityByLevel("1");
  }
  public long getSuperAdminZuid() throws com.adventnet.persistence.DataAccessException {
    // An organisation's space has its first user (role 1); a user's own space is his.
    com.adventnet.persistence.Row admin = user("ROLE", 1);
    return admin != null ? admin.getLong("ZUID") : space != null ? Long.parseLong(space) : com.adventnet.appcreator.util.CreatorIAMUtil.getCurrentZuid();
  }
  public Long getUserIdFromEmailId(String a0) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("EMAIL_ID", a0);
    return row == null ? null : row.getLong("USER_ID");
  }
  public Long getUserIdFromZuid(long a0) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("ZUID", a0);
    return row == null ? null : row.getLong("USER_ID");
  }
  public com.zoho.creator.metaobject.ZCApplication getZCApplication(Long a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.entitymodel.appcreator.ZCTransactionDetails getZCTransacionDetails() { throw new UnsupportedOperationException(); }
  /** The platform's spaces hold no applications of the engine's older version. */
  public boolean hasC4SharedApp() { return false; }
  /** Whether the user a0 is an administrator (role 2) of the space. */
  public boolean isAccountAdministrator(long a0) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("USER_ID", a0);
    return row != null && Integer.valueOf(2).equals(row.getInt("ROLE"));
  }
  /** Whether the user a1 is given the application a0 and active there. */
  public boolean isActiveAppUser(Object a0, Long a1) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row place = appRow("MyAppUsers", Long.valueOf(String.valueOf(a0)), a1);
    return place != null && "Active".equals(place.get("STATUS"));
  }
  /** The space's super admin and administrators administer each of its applications. */
  public boolean isAdministrator(Long a0, Long a1) throws com.adventnet.persistence.DataAccessException {
    return a1 != null && isSetupPermitted(a1);
  }
  public boolean isAdministratorOrDeveloper(Object a0, Long a1) throws com.adventnet.persistence.DataAccessException {
    return isAdministrator(Long.valueOf(String.valueOf(a0)), a1) || isDeveloper(Long.valueOf(String.valueOf(a0)), a1);
  }
  /** Whether the user a1 is given the application a0 (a MyAppUsers row). */
  public boolean isAppUser(Long a0, Long a1) throws com.adventnet.persistence.DataAccessException { return appRow("MyAppUsers", a0, a1) != null; }
  /** The table's row of the application a0 and the user a1, or null. */
  private com.adventnet.persistence.Row appRow(String table, Long a0, Long a1) throws com.adventnet.persistence.DataAccessException {
    return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space).get(table, new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column(table, "APPLICATION_ID"), a0, com.adventnet.ds.query.QueryConstants.EQUAL)
        .and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column(table, "USER_ID"), a1, com.adventnet.ds.query.QueryConstants.EQUAL))).getRow(table);
  }
  public Boolean isApplicationOwner(Long a0) { throw new UnsupportedOperationException(); }
  public boolean isCreateAppPermitted(String a0) {
    // Plain: every user that the sign-in directory knows may create applications in a space.
    return com.adventnet.appcreator.user.CreatorUser.getUserByEmail(a0) != null;
  }
  /** Whether the user a1 develops the application a0 (may edit it: an Edit_Mode_User row). */
  public boolean isDeveloper(Long a0, Long a1) throws com.adventnet.persistence.DataAccessException { return appRow("Edit_Mode_User", a0, a1) != null; }
  /** The platform's applications have no development and staging copies. */
  public boolean isEnvironmentEnabledForApp(Long a0) { return false; }
  /** The space's super admin (role 1) and administrators (role 2) may change its set-up. */
  public boolean isSetupPermitted(long a0) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("USER_ID", a0);
    return row != null && java.util.List.of(1, 2).contains(row.getInt("ROLE"));
  }
  public boolean isSubscriptionPermitted(Long a0) { throw new UnsupportedOperationException(); }
  /** Whether a0, a zuid or an address, is the space's super admin. */
  public boolean isSuperAdmin(Object a0) throws com.adventnet.persistence.DataAccessException {
    String user = String.valueOf(a0);
    return user.matches("\\d+") ? Long.parseLong(user) == getSuperAdminZuid() : user.equalsIgnoreCase(getEmailFromZuid(getSuperAdminZuid()));
  }
  public boolean isUserActive(String a0) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("EMAIL_ID", a0);
    return row != null && "Active".equals(row.get("STATUS"));
  }
  public void makeApplicationPrivate(Long a0, String a1) throws Exception { setPublic(a0, a1, false); }
  public void makeApplicationPublic(Long a0, String a1) throws Exception { setPublic(a0, a1, true); }
  /** Marks the application a0 of the space a1 open (or closed) to the public. */
  private static void setPublic(Long a0, String a1, boolean isPublic) throws Exception {
    com.adventnet.persistence.Persistence pers = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(a1);
    com.adventnet.persistence.DataObject dobj = pers.get("WebApplication", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("WebApplication", "APPLICATION_ID"), a0, com.adventnet.ds.query.QueryConstants.EQUAL));
    com.adventnet.persistence.Row row = dobj.getRow("WebApplication");
    row.set("IS_PUBLIC", isPublic);
    dobj.updateRow(row);
    pers.update(dobj);
  }
  /** Gives the application a0 the name a1. */
  public void renameApplication(Long a0, String a1, String a2, String a3) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.ds.query.UpdateQuery rename = new com.adventnet.ds.query.UpdateQueryImpl("WebApplication");
    rename.setCriteria(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("WebApplication", "APPLICATION_ID"), a0, com.adventnet.ds.query.QueryConstants.EQUAL));
    rename.setUpdateColumn("APPLICATION_NAME", a1);
    com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space).update(rename);
  }
  public void renameEnvironmentApplication(Long a0, String a1, String a2) { throw new UnsupportedOperationException(); }
}
