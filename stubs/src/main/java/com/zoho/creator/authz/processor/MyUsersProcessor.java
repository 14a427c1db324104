// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.processor;

public interface MyUsersProcessor {
  default Object getCreatorUserBeanByEmail(String a0) { throw new UnsupportedOperationException(); }
  default Object getUserBeanByZuid(Long a0) { throw new UnsupportedOperationException(); }
  public static class UserBean {
    public UserBean() { }
    public Object getEmailId() { throw new UnsupportedOperationException(); }
    public Object getStatus() { throw new UnsupportedOperationException(); }
    public long getUserId() { throw new UnsupportedOperationException(); }
  }
}
