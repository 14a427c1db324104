// Stand-in for the maker's app-builder engine: what a workspace is made from (see WorkspaceProcessor); members not run here throw UnsupportedOperationException.
package com.zoho.creator.authorization.signup;

public class WorkspaceContext {
  private String screenName;
  private String spaceId;
  private com.zoho.creator.authorization.user.CreatorUser user;
  public WorkspaceContext() { }
  public WorkspaceContext(com.zoho.creator.authorization.signup.WorkspaceContext.Action action) { }
  public String getScreenName() { return screenName; }
  public void setIAMUser(com.zoho.creator.authorization.user.CreatorUser iamUser) { user = iamUser; }
  public void setPlan(String a0) {
    // The plan is the pricing stand-in's, which answers unpaid whatever is asked for.
  }
  public void setRequest(Object request) { }
  public void setScreenName(String name) { screenName = name; }
  public void setServiceName(String serviceName) { }
  public void setSpaceId(String id) { spaceId = id; }
  public void setVersion(com.adventnet.appcreator.util.SpaceUtil.Version version) { }
  public String getSpaceId() { return spaceId; }
  public com.zoho.creator.authorization.user.CreatorUser getIAMUser() { return user; }
  public enum Action {
    CREATEZOHOONEWORKSPACE;
  }
}
