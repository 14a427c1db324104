// Stand-in for the maker's app-builder engine: what an application's deletion names (the application, its space, who deletes it).
package com.zoho.creator.dmo.delete;

public class DeleteAppParams {
  private Long appId;
  private String appOwnerZuid;
  public DeleteAppParams() { }
  public Long getAppId() { return appId; }
  public String getAppOwnerZuid() { return appOwnerZuid; }
  public void setAppId(Long id) { appId = id; }
  public void setAppOwnerZuid(String zuid) { appOwnerZuid = zuid; }
  public void setLinkName(String linkName) { }
  public void setLoginZuid(String loginZuid) { }
  public void setUpdateRecordCount(Boolean updateRecordCount) { }
}
