// Stand-in for the app-builder engine's registry entry: a row of the table ZIDDetails (see PublicUserMetaManagerBeanImpl); members not run here throw UnsupportedOperationException.
package com.zoho.creator.metaobject.publicmeta;

public class ZIDDetails {
  private final com.adventnet.persistence.Row row;
  public ZIDDetails() { this(new com.adventnet.persistence.Row("ZIDDetails")); }
  public ZIDDetails(com.adventnet.persistence.Row row) { this.row = row; }
  public Boolean getIsMarkedForDeleted() { throw new UnsupportedOperationException(); }
  public Boolean getIsWorkspaceCreated() { return Boolean.TRUE.equals(row.get("IS_WORKSPACE_CREATED")); }
  public Long getSpaceIdCreatorUserId() { return (Long) row.get("SPACE_ID_CREATOR_USER_ID"); }
  public Integer getStatus() { return (Integer) row.get("STATUS"); }
  public int getType() { throw new UnsupportedOperationException(); }
  public Integer getVersion() { return (Integer) row.get("VERSION"); }
  public String getZid() { throw new UnsupportedOperationException(); }
}
