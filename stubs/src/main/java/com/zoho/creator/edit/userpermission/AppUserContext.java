// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.edit.userpermission;

public class AppUserContext {
  public AppUserContext() { }
  public AppUserContext(com.zoho.creator.edit.userpermission.AppUserContext.UserAction action) { }
  public void setAccount(com.zoho.creator.metaobject.ZCAccount a0) { throw new UnsupportedOperationException(); }
  public void setAppId(Long a0) { throw new UnsupportedOperationException(); }
  public void setApplication(com.zoho.creator.metaobject.ZCApplication a0) { throw new UnsupportedOperationException(); }
  public void setDeveloper(boolean a0) { throw new UnsupportedOperationException(); }
  public void setEmailIds(String[] a0) { throw new UnsupportedOperationException(); }
  public void setIsZohoOne(boolean a0) { throw new UnsupportedOperationException(); }
  public void setNotificationEnabled(boolean a0) { throw new UnsupportedOperationException(); }
  public void setProfileDescription(String a0) { throw new UnsupportedOperationException(); }
  public void setProfileName(String a0) { throw new UnsupportedOperationException(); }
  public void setRoleId(Long a0) { throw new UnsupportedOperationException(); }
  public void setUserId(java.util.ArrayList<Long> a0) { throw new UnsupportedOperationException(); }
  public void setUserStatus(String a0) { throw new UnsupportedOperationException(); }
  public void setUserType(int a0) { throw new UnsupportedOperationException(); }
  public enum UserAction {
    UPDATEAPPUSERS, ADD;
  }
}
