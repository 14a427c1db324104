// Stand-in for the maker's app-builder engine: the members the platform calls (an organisation is a row of the public registry, ZIDDetails); one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.signup.util;

public class SignupUtil {
  public SignupUtil() { }
  /** The portal name portalName, or, when it is taken, portalName followed by the first number that makes it free. */
  public static String checkAndRenamePortalName(String portalName) {
    String name = portalName;
    for (int i = 1; com.adventnet.appcreator.util.AppCreatorUtil.getZuidFromScreenName(name) != null; i++) {
      name = portalName + i;
    }
    return name;
  }
  /** Registers the organisation of the admin admin with the screen name screenName (in the table ZIDDetails); its id, ORG_IDS plus its registry number, is returned. */
  public static long createServiceOrg(com.zoho.creator.authorization.user.CreatorUser admin, String screenName, String a2, boolean a3, com.zoho.creator.authz.workspace.Workspace.AccountType a4) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Persistence pers = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence("Public");
    com.adventnet.persistence.DataObject dobj = pers.constructDataObject();
    com.adventnet.persistence.Row org = new com.adventnet.persistence.Row("ZIDDetails");
    org.set("TYPE", 1);
    org.set("SCREEN_NAME", screenName);
    org.set("ADMIN_ZUID", admin.getZuid());
    dobj.addRow(org);
    pers.add(dobj);
    long zsoid = ORG_IDS + org.getLong("CREATOR_USER_ID");
    org.set("ZID", zsoid);
    dobj = pers.constructDataObject();
    dobj.updateRow(org);
    pers.update(dobj);
    return zsoid;
  }
  /** Organisations' ids start here, apart from the users' ids. */
  private static final long ORG_IDS = 700000L;
  public static boolean isC5SignUpPlan(Object a0) { throw new UnsupportedOperationException(); }
  /** Whether the workspace zid is of version 6 (the organisations' workspaces made here are). */
  public static boolean isC6SignupPropertyEnabled(long zid) {
    return com.adventnet.appcreator.util.SpaceUtil.isC6Account(zid);
  }
  public static boolean isSignupRestrictedURL(String a0) { throw new UnsupportedOperationException(); }
}
