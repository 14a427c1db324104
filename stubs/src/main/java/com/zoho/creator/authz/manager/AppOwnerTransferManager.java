// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.manager;

public class AppOwnerTransferManager {
  public AppOwnerTransferManager() { }
  public static com.zoho.creator.authz.manager.AppOwnerTransferManager getInstance(com.zoho.creator.authz.workspace.Workspace.CreatorVersion a0) { throw new UnsupportedOperationException(); }
  public void transferAppOwnership(java.util.List<Long> a0, Long a1) { throw new UnsupportedOperationException(); }
  public void validateUserPermission(java.util.List<Long> a0, Long a1) { throw new UnsupportedOperationException(); }
}
