// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.signup;

public class WorkspaceContext {
  public WorkspaceContext() { }
  public WorkspaceContext(com.zoho.creator.authorization.signup.WorkspaceContext.Action a0) { }
  public String getScreenName() { throw new UnsupportedOperationException(); }
  public void setIAMUser(com.zoho.creator.authorization.user.CreatorUser a0) { throw new UnsupportedOperationException(); }
  public void setPlan(String a0) { throw new UnsupportedOperationException(); }
  public void setRequest(Object a0) { throw new UnsupportedOperationException(); }
  public void setScreenName(String a0) { throw new UnsupportedOperationException(); }
  public void setServiceName(String a0) { throw new UnsupportedOperationException(); }
  public void setSpaceId(String a0) { throw new UnsupportedOperationException(); }
  public void setVersion(com.adventnet.appcreator.util.SpaceUtil.Version a0) { throw new UnsupportedOperationException(); }
  public enum Action {
    CREATEZOHOONEWORKSPACE;
  }
}
