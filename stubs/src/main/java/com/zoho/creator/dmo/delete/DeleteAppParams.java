// Stand-in for the maker's app-builder engine: what an application's deletion names (the application, its space, who deletes it).
package com.zoho.creator.dmo.delete;

public class DeleteAppParams {
  private Long appId;
  private String appOwnerZuid;
  public DeleteAppParams() { }
  public Long getAppId() { return appId; }
  public String getAppOwnerZuid() { return appOwnerZuid; }
  public void setAppId(Long a0) { appId = a0; }
  public void setAppOwnerZuid(String a0) { appOwnerZuid = a0; }
  public void setLinkName(String a0) { }
  public void setLoginZuid(String a0) { }
  public void setUpdateRecordCount(Boolean a0) { }
}
