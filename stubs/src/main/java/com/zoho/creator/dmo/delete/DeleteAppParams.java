// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.dmo.delete;

public class DeleteAppParams {
  public DeleteAppParams() { }
  public void setAppId(Long a0) { throw new UnsupportedOperationException(); }
  public void setAppOwnerZuid(String a0) { throw new UnsupportedOperationException(); }
  public void setLinkName(String a0) { throw new UnsupportedOperationException(); }
  public void setLoginZuid(String a0) { throw new UnsupportedOperationException(); }
  public void setUpdateRecordCount(Boolean a0) { throw new UnsupportedOperationException(); }
}
