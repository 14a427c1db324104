// Stand-in for the maker's app-builder engine: the current space's users (table MyUsers); members not run here throw UnsupportedOperationException.
package com.zoho.creator.authz.processor;

public interface MyUsersProcessor {
  default Object getCreatorUserBeanByEmail(String a0) { throw new UnsupportedOperationException(); }
  default Object getUserBeanByZuid(Long a0) { throw new UnsupportedOperationException(); }
  public static class UserBean {
    private final com.adventnet.persistence.Row row;
    public UserBean() { this(new com.adventnet.persistence.Row("MyUsers")); }
    public UserBean(com.adventnet.persistence.Row row) { this.row = row; }
    public Object getEmailId() { return row.get("EMAIL_ID"); }
    public Object getStatus() { return row.get("STATUS"); }
    public long getUserId() { return row.getLong("USER_ID"); }
  }
}
