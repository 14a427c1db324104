// Stand-in for the maker's app-builder engine: a workspace's version from the public registry (ZIDDetails); members not run here throw UnsupportedOperationException.
package com.zoho.creator.authz.internal.helper;

public class PublicUserHelperImpl implements com.zoho.creator.authz.helper.PublicUserHelper {
  public PublicUserHelperImpl() { }
  public static com.zoho.creator.authz.internal.helper.PublicUserHelperImpl getInstance() {
    return new PublicUserHelperImpl();
  }
  @Override
  public com.zoho.creator.authz.workspace.Workspace.CreatorVersion getCreatorVersion(long zid) {
    com.adventnet.persistence.Row row = com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl.getZIDRow("ZID", zid);
    return row != null && Integer.valueOf(6).equals(row.get("VERSION")) ? com.zoho.creator.authz.workspace.Workspace.CreatorVersion.CREATOR_6 : com.zoho.creator.authz.workspace.Workspace.CreatorVersion.CREATOR_5;
  }
}
