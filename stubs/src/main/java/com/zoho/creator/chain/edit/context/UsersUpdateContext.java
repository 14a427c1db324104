// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.chain.edit.context;

public class UsersUpdateContext {
  public UsersUpdateContext() { }
  public UsersUpdateContext(com.zoho.creator.chain.edit.context.UsersUpdateContext.UserAction action) { }
  public java.util.List<String> getErrors() { throw new UnsupportedOperationException(); }
  public void setAccount(com.zoho.creator.metaobject.ZCAccount a0) { throw new UnsupportedOperationException(); }
  public void setAppId(long a0) { throw new UnsupportedOperationException(); }
  public void setBaseContext(com.zoho.creator.chain.context.BaseContext a0) { throw new UnsupportedOperationException(); }
  public void setEmailIds(String a0) { throw new UnsupportedOperationException(); }
  public void setInvokedFromApp(boolean a0) { throw new UnsupportedOperationException(); }
  public void setIsZohoOne(boolean a0) { throw new UnsupportedOperationException(); }
  public void setProfileId(Long a0) { throw new UnsupportedOperationException(); }
  public void setProfileName(String a0) { throw new UnsupportedOperationException(); }
  public void setRequest(javax.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException(); }
  public void setRoleId(Long a0) { throw new UnsupportedOperationException(); }
  public void setZCApplication(com.zoho.creator.metaobject.ZCApplication a0) { throw new UnsupportedOperationException(); }
  public enum UserAction {
    ADD, UPDATE;
  }
}
