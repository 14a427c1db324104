// Stand-in for the app-builder engine's bean of a space (a user's own workspace, see SpaceUtil): its users in MyUsers, its applications' users, profiles, roles and properties in MyAppUsers, Profiles, Roles and Application_Properties, its files in the file store; members not run here throw UnsupportedOperationException.
package com.adventnet.appcreator.bean;

public class ZohoCreatorBean {
  /** The space's id (its admin's zuid); null: the signed-in user's space. */
  private final String space;
  public ZohoCreatorBean() { this(null); }
  public ZohoCreatorBean(String space) { this.space = space; }
  public String UploadFileToStore(String userFolder, java.io.File file, String fileName) throws Exception {
    // Stored in the file store under the user's folder; the path is returned.
    String path = "/" + userFolder + "/" + System.currentTimeMillis() + "_" + fileName;
    try (java.io.InputStream in = new java.io.FileInputStream(file)) {
      com.zoho.creator.file.CreatorFileAPI.getInstance().addFile(path, in);
    }
    return path;
  }
  public void addOrUpdateAppOwner(Long a0, long a1) { throw new UnsupportedOperationException(); }
  /** A patch of the package version versionId (an application of the space) for the space spaceId: the application's definition backed up into the file store as /patches/<patch id>.json; returns the patch id. */
  public Long createPatch(Long userId, long a1, String a2, Long versionId, String description, long spaceId) throws Exception {
    Long patchId = System.currentTimeMillis();
    com.zoho.creator.dmo.util.BackupUtil.backupApplication(getApplication(versionId).getApplicationLinkName(), null, "/patches/" + patchId + ".json", false, space);
    return patchId;
  }
  /** Removes the invitation of the address emailId to the space spaceId (its user row and its membership); false if there was none. */
  public boolean deleteInvitation(long spaceId, String emailId) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.ds.query.Criteria invited = new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", "EMAIL_ID"), emailId, com.adventnet.ds.query.QueryConstants.EQUAL).and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", "CONFIRMATION_STATUS"), "INVITED", com.adventnet.ds.query.QueryConstants.EQUAL));
    com.adventnet.appcreator.util.AppCreatorUtil.getPersistence("Public").delete(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "SPACE_ID"), spaceId, com.adventnet.ds.query.QueryConstants.EQUAL).and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "EMAIL_ID"), emailId, com.adventnet.ds.query.QueryConstants.EQUAL)));
    return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(spaceId).delete(invited) > 0;
  }
  /** Removes the member zuid from the space spaceId (his user row and his membership); false if he was none. */
  public boolean deleteMember(long spaceId, long zuid) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.appcreator.util.AppCreatorUtil.getPersistence("Public").delete(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "SPACE_ID"), spaceId, com.adventnet.ds.query.QueryConstants.EQUAL).and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("UserWorkspaces", "ZUID"), zuid, com.adventnet.ds.query.QueryConstants.EQUAL)));
    return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(spaceId).delete(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", "ZUID"), zuid, com.adventnet.ds.query.QueryConstants.EQUAL)) > 0;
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
  public java.util.Iterator<com.zoho.creator.entitymodel.appcreator.Application_Properties> getAppPropEntities(Object appId) throws com.adventnet.persistence.DataAccessException {
    return appRows("Application_Properties", appId).stream().map(com.zoho.creator.entitymodel.appcreator.Application_Properties::new).iterator();
  }
  /** The rows of the table (an application's users, profiles, roles or properties) for the space's application appId, in the order they were made. */
  private java.util.List<com.adventnet.persistence.Row> appRows(String table, Object appId) throws com.adventnet.persistence.DataAccessException {
    java.util.List<com.adventnet.persistence.Row> rows = new java.util.ArrayList<>();
    com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space).get(table, new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column(table, "APPLICATION_ID"), Long.valueOf(String.valueOf(appId)), com.adventnet.ds.query.QueryConstants.EQUAL))
        .getRows(table).forEachRemaining(rows::add);
    return rows;
  }
  /** The number of the application appId's users; with activeOnly, of its active ones. */
  public Object getAppUserCount(Object appId, boolean isPermissionModelApp, Boolean activeOnly) throws com.adventnet.persistence.DataAccessException {
    return (int) appRows("MyAppUsers", appId).stream().filter(row -> !Boolean.TRUE.equals(activeOnly) || "Active".equals(row.get("STATUS"))).count();
  }
  /** The space's application appId, or null. */
  public com.zoho.creator.metaobject.ZCApplication getApplication(Long appId) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = applicationRow(appId);
    return row == null ? null : new com.zoho.creator.metaobject.ZCApplication(row, space);
  }
  /** The space's WebApplication row of the application appId, or null. */
  private com.adventnet.persistence.Row applicationRow(Long appId) throws com.adventnet.persistence.DataAccessException {
    return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space).get("WebApplication",
        new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("WebApplication", "APPLICATION_ID"), appId, com.adventnet.ds.query.QueryConstants.EQUAL)).getRow("WebApplication");
  }
  public int getCurrentPlanNo() { return com.adventnet.appcreator.util.ZuidVsPlanNew.getInstanceForSpaceId(null).getPlan(); }
  public Object getDevelopmentAppId(Long a0) { throw new UnsupportedOperationException(); }
  public String getEmailFromZuid(long zuid) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("ZUID", zuid);
    return row == null ? null : (String) row.get("EMAIL_ID");
  }
  /** The space's user row whose column holds the value, or null. */
  private com.adventnet.persistence.Row user(String column, Object value) throws com.adventnet.persistence.DataAccessException {
    return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space).get("MyUsers", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", column), value, com.adventnet.ds.query.QueryConstants.EQUAL)).getRow("MyUsers");
  }
  /** The platform's applications have no development and staging copies (see isEnvironmentEnabledForApp). */
  public java.util.Map<String,Long> getEnvironmentIdMap(Long appId) { return java.util.Map.of(); }
  public java.util.Map<String,String> getEnvironmentNamesMap(Long a0) { throw new UnsupportedOperationException(); }
  /** Whether the engine's optional feature featureNumber is on: the numbers that the setting creator.features lists (none by default). */
  public boolean getIsFeatureEnabled(int featureNumber) { return java.util.Arrays.asList(System.getProperty("creator.features", "").split(",")).contains(String.valueOf(featureNumber)); }
  /** A package of the space is one of its applications, published in one version known by the application's id; null: no such application. */
  public Long getLatestPublishedVersionId(Long packageId) throws com.adventnet.persistence.DataAccessException { return getApplication(packageId) == null ? null : packageId; }
  public com.zoho.creator.entitymodel.appcreator.MyUsers getMyUserEntity(Long userId) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("USER_ID", userId);
    return row == null ? null : new com.zoho.creator.entitymodel.appcreator.MyUsers(row);
  }
  public long getNextEnvironmentApp(long a0) { throw new UnsupportedOperationException(); }
  public long getOwnerZuid() throws com.adventnet.persistence.DataAccessException { return getSuperAdminZuid(); }
  public com.zoho.creator.metaobject.ZCPackage getPackage(long packageId) throws com.adventnet.persistence.DataAccessException { return new com.zoho.creator.metaobject.ZCPackage(applicationRow(packageId)); }
  /** The space's applications. */
  public java.util.List<com.zoho.creator.entitymodel.appcreator.WebApplication> getPersonalApps() throws com.adventnet.persistence.DataAccessException {
    java.util.List<com.zoho.creator.entitymodel.appcreator.WebApplication> apps = new java.util.ArrayList<>();
    java.util.Iterator<com.adventnet.persistence.Row> rows = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space).get("WebApplication", (com.adventnet.ds.query.Criteria) null).getRows("WebApplication");
    rows.forEachRemaining(row -> apps.add(new com.zoho.creator.entitymodel.appcreator.WebApplication(row)));
    return apps;
  }
  public java.util.Iterator<com.zoho.creator.entitymodel.appcreator.Profiles> getProfileEntities(Long appId) throws com.adventnet.persistence.DataAccessException {
    return appRows("Profiles", appId).stream().sorted(java.util.Comparator.comparing(row -> row.getLong("PROFILE_ID"))).map(com.zoho.creator.entitymodel.appcreator.Profiles::new).iterator();
  }
  public com.zoho.creator.metaobject.ApplicationResource getResource(Long a0) { throw new UnsupportedOperationException(); }
  public java.util.Iterator<com.zoho.creator.entitymodel.appcreator.Roles> getRoleEntities(Object appId) throws com.adventnet.persistence.DataAccessException {
    return appRows("Roles", appId).stream().sorted(java.util.Comparator.comparing(row -> row.getLong("ROLE_ID"))).map(com.zoho.creator.entitymodel.appcreator.Roles::new).iterator();
  }
  /** The application appId's top role (one without a parent), or null. */
  public com.zoho.creator.entitymodel.appcreator.Roles getRootRoleEntity(Object appId) throws com.adventnet.persistence.DataAccessException {
    return new com.zoho.creator.metaobject.ApplicationResource(space, Long.parseLong(String.valueOf(appId))).getRoleEntityByLevel("1");
  }
  public long getSuperAdminZuid() throws com.adventnet.persistence.DataAccessException {
    // An organisation's space has its first user (role 1); a user's own space is his.
    com.adventnet.persistence.Row admin = user("ROLE", 1);
    return admin != null ? admin.getLong("ZUID") : space != null ? Long.parseLong(space) : com.adventnet.appcreator.util.CreatorIAMUtil.getCurrentZuid();
  }
  public Long getUserIdFromEmailId(String emailId) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("EMAIL_ID", emailId);
    return row == null ? null : row.getLong("USER_ID");
  }
  public Long getUserIdFromZuid(long zuid) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("ZUID", zuid);
    return row == null ? null : row.getLong("USER_ID");
  }
  public com.zoho.creator.metaobject.ZCApplication getZCApplication(Long a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.entitymodel.appcreator.ZCTransactionDetails getZCTransacionDetails() { throw new UnsupportedOperationException(); }
  /** The platform's spaces hold no applications of the engine's older version. */
  public boolean hasC4SharedApp() { return false; }
  /** Whether the user userId is an administrator (role 2) of the space. */
  public boolean isAccountAdministrator(long userId) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("USER_ID", userId);
    return row != null && Integer.valueOf(2).equals(row.getInt("ROLE"));
  }
  /** Whether the user userId is given the application appId and active there. */
  public boolean isActiveAppUser(Object appId, Long userId) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row place = appRow("MyAppUsers", Long.valueOf(String.valueOf(appId)), userId);
    return place != null && "Active".equals(place.get("STATUS"));
  }
  /** The space's super admin and administrators administer each of its applications. */
  public boolean isAdministrator(Long appId, Long userId) throws com.adventnet.persistence.DataAccessException {
    return userId != null && isSetupPermitted(userId);
  }
  public boolean isAdministratorOrDeveloper(Object appId, Long userId) throws com.adventnet.persistence.DataAccessException {
    return isAdministrator(Long.valueOf(String.valueOf(appId)), userId) || isDeveloper(Long.valueOf(String.valueOf(appId)), userId);
  }
  /** Whether the user userId is given the application appId (a MyAppUsers row). */
  public boolean isAppUser(Long appId, Long userId) throws com.adventnet.persistence.DataAccessException { return appRow("MyAppUsers", appId, userId) != null; }
  /** The table's row of the application appId and the user userId, or null. */
  private com.adventnet.persistence.Row appRow(String table, Long appId, Long userId) throws com.adventnet.persistence.DataAccessException {
    return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space).get(table, new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column(table, "APPLICATION_ID"), appId, com.adventnet.ds.query.QueryConstants.EQUAL)
        .and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column(table, "USER_ID"), userId, com.adventnet.ds.query.QueryConstants.EQUAL))).getRow(table);
  }
  public Boolean isApplicationOwner(Long a0) { throw new UnsupportedOperationException(); }
  public boolean isCreateAppPermitted(String emailId) {
    // Plain: every user that the sign-in directory knows may create applications in a space.
    return com.adventnet.appcreator.user.CreatorUser.getUserByEmail(emailId) != null;
  }
  /** Whether the user userId develops the application appId (may edit it: an Edit_Mode_User row). */
  public boolean isDeveloper(Long appId, Long userId) throws com.adventnet.persistence.DataAccessException { return appRow("Edit_Mode_User", appId, userId) != null; }
  /** The platform's applications have no development and staging copies. */
  public boolean isEnvironmentEnabledForApp(Long appId) { return false; }
  /** The space's super admin (role 1) and administrators (role 2) may change its set-up. */
  public boolean isSetupPermitted(long userId) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("USER_ID", userId);
    return row != null && java.util.List.of(1, 2).contains(row.getInt("ROLE"));
  }
  public boolean isSubscriptionPermitted(Long a0) { throw new UnsupportedOperationException(); }
  /** Whether zuidOrEmail, a zuid or an address, is the space's super admin. */
  public boolean isSuperAdmin(Object zuidOrEmail) throws com.adventnet.persistence.DataAccessException {
    String user = String.valueOf(zuidOrEmail);
    return user.matches("\\d+") ? Long.parseLong(user) == getSuperAdminZuid() : user.equalsIgnoreCase(getEmailFromZuid(getSuperAdminZuid()));
  }
  public boolean isUserActive(String emailId) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = user("EMAIL_ID", emailId);
    return row != null && "Active".equals(row.get("STATUS"));
  }
  public void makeApplicationPrivate(Long appId, String spaceId) throws Exception { setPublic(appId, spaceId, false); }
  public void makeApplicationPublic(Long appId, String spaceId) throws Exception { setPublic(appId, spaceId, true); }
  /** Marks the application appId of the space spaceId open (or closed) to the public. */
  private static void setPublic(Long appId, String spaceId, boolean isPublic) throws Exception {
    com.adventnet.persistence.Persistence pers = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(spaceId);
    com.adventnet.persistence.DataObject dobj = pers.get("WebApplication", new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("WebApplication", "APPLICATION_ID"), appId, com.adventnet.ds.query.QueryConstants.EQUAL));
    com.adventnet.persistence.Row row = dobj.getRow("WebApplication");
    row.set("IS_PUBLIC", isPublic);
    dobj.updateRow(row);
    pers.update(dobj);
  }
  /** Gives the application appId the name newName. */
  public void renameApplication(Long appId, String newName, String a2, String zuid) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.ds.query.UpdateQuery rename = new com.adventnet.ds.query.UpdateQueryImpl("WebApplication");
    rename.setCriteria(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("WebApplication", "APPLICATION_ID"), appId, com.adventnet.ds.query.QueryConstants.EQUAL));
    rename.setUpdateColumn("APPLICATION_NAME", newName);
    com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(space).update(rename);
  }
  public void renameEnvironmentApplication(Long a0, String a1, String a2) { throw new UnsupportedOperationException(); }
}
