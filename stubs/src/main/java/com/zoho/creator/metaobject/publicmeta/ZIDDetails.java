// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.metaobject.publicmeta;

public class ZIDDetails {
  public ZIDDetails() { }
  public Boolean getIsMarkedForDeleted() { throw new UnsupportedOperationException(); }
  public Boolean getIsWorkspaceCreated() { throw new UnsupportedOperationException(); }
  public Long getSpaceIdCreatorUserId() { throw new UnsupportedOperationException(); }
  public Integer getStatus() { throw new UnsupportedOperationException(); }
  public int getType() { throw new UnsupportedOperationException(); }
  public Integer getVersion() { throw new UnsupportedOperationException(); }
  public String getZid() { throw new UnsupportedOperationException(); }
}
