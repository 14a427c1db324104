// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.processor;

public interface MyAppUsersProcessor {
  default com.zoho.creator.authz.processor.MyAppUsersProcessor.MyAppUserBean getMyAppUserBean(Long a0, Long a1) { throw new UnsupportedOperationException(); }
  default void upsertUser(com.zoho.creator.authz.processor.MyAppUsersProcessor.MyAppUserBean a0) { throw new UnsupportedOperationException(); }
  public static class MyAppUserBean {
    public MyAppUserBean() { }
    public Object getProfileId() { throw new UnsupportedOperationException(); }
    public Object getRoleId() { throw new UnsupportedOperationException(); }
    public Object getStatus() { throw new UnsupportedOperationException(); }
  }
}
