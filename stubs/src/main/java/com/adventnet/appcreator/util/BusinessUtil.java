// Stand-in for the app-builder engine's business settings: rebranding values from the settings rebrand.<key>; members not run here throw UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class BusinessUtil {
  public BusinessUtil() { }
  /** Sets the creation permission of the user named userName in the space spaceId. */
  public static void changePermission(String spaceId, String userName, String permission) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.ds.query.UpdateQuery uq = new com.adventnet.ds.query.UpdateQueryImpl("MyUsers");
    uq.setCriteria(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", "USER_NAME"), userName, com.adventnet.ds.query.QueryConstants.EQUAL));
    uq.setUpdateColumn("CREATE_PERM", permission);
    AppCreatorUtil.getPersistence(spaceId).update(uq);
  }
  /** Sets the status (Active, InActive) of the user with the address emailId in the space spaceId: "Success", or "USER_NOT_FOUND". */
  public static String changeStatus(String spaceId, String emailId, Object status) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.ds.query.UpdateQuery uq = new com.adventnet.ds.query.UpdateQueryImpl("MyUsers");
    uq.setCriteria(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", "EMAIL_ID"), emailId, com.adventnet.ds.query.QueryConstants.EQUAL));
    uq.setUpdateColumn("STATUS", status);
    return AppCreatorUtil.getPersistence(spaceId).update(uq) > 0 ? "Success" : "USER_NOT_FOUND";
  }
  public static String getRebrandValForKey(String key) {
    return System.getProperty("rebrand." + key);
  }
  public static boolean isBusinessFeaturesAllowed(String a0) { throw new UnsupportedOperationException(); }
  public static boolean isNewPopulation() {
    // Plain: the accounts here are not of the new population (no new share module).
    return false;
  }
  public static boolean isPaidUser(String a0) {
    // The pricing stand-in answers unpaid.
    return false;
  }
  public static void updateCRMField(String a0, String a1, javax.servlet.http.HttpServletRequest a2, String a3, java.util.List<String> a4, boolean a5) { throw new UnsupportedOperationException(); }
}
