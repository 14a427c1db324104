// Stand-in for the maker's app-builder engine: a user's place in an application of the current space (his MyAppUsers row); members not run here throw UnsupportedOperationException.
package com.zoho.creator.authz.processor;

public interface MyAppUsersProcessor {
  /** The user userId's place in the application appId, or null. */
  default com.zoho.creator.authz.processor.MyAppUsersProcessor.MyAppUserBean getMyAppUserBean(Long appId, Long userId) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.persistence.Row row = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence().get("MyAppUsers",
        new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyAppUsers", "APPLICATION_ID"), appId, com.adventnet.ds.query.QueryConstants.EQUAL)
            .and(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyAppUsers", "USER_ID"), userId, com.adventnet.ds.query.QueryConstants.EQUAL))).getRow("MyAppUsers");
    return row == null ? null : new MyAppUserBean(row);
  }
  default void upsertUser(com.zoho.creator.authz.processor.MyAppUsersProcessor.MyAppUserBean a0) { throw new UnsupportedOperationException(); }
  public static class MyAppUserBean {
    private final com.adventnet.persistence.Row row;
    public MyAppUserBean() { this(new com.adventnet.persistence.Row("MyAppUsers")); }
    public MyAppUserBean(com.adventnet.persistence.Row row) { this.row = row; }
    public Object getProfileId() { return row.get("PROFILE_ID"); }
    public Object getRoleId() { return row.get("ROLE_ID"); }
    public Object getStatus() { return row.get("STATUS"); }
  }
}
