// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.manager;

public class OrgOwnerTransferManager {
  public OrgOwnerTransferManager() { }
  public static com.zoho.creator.authz.manager.OrgOwnerTransferManager getInstance(com.zoho.creator.authz.workspace.Workspace.CreatorVersion a0) { throw new UnsupportedOperationException(); }
  public org.json.JSONArray getProposedOrgOwnerValidationErrorCodes(long a0) { throw new UnsupportedOperationException(); }
}
