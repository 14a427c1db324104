// Stand-in for the maker's app-builder engine: the checks of an organisation's owner change, as the owner function bean makes them.
package com.zoho.creator.authz.manager;

public class OrgOwnerTransferManager {
  public OrgOwnerTransferManager() { }
  public static com.zoho.creator.authz.manager.OrgOwnerTransferManager getInstance(com.zoho.creator.authz.workspace.Workspace.CreatorVersion creatorVersion) { return new OrgOwnerTransferManager(); }
  /** Why the user zuid can't become the owner of the current space: the refused check's code, or none. */
  public org.json.JSONArray getProposedOrgOwnerValidationErrorCodes(long zuid) throws Exception {
    long space = com.adventnet.appcreator.util.AppCreatorUtil.getCurrentSpace();
    com.zoho.creator.authz.context.OrgOwnerTransferContext context = com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.newBuilder(space)
        .withExistingOrgOwnerZohoUserId(com.zoho.creator.metaobject.zcaccount.ZCAccountUsers.getInstance().getSuperAdminZuid()).withProposedOrgOwnerZohoUserId(zuid).build();
    org.json.JSONArray codes = new org.json.JSONArray();
    try {
      AuthManager.getOrgOwnerFnBean().validateOrg(context);
    } catch (com.zoho.creator.authz.exception.OrgOwnerTransferException refused) {
      codes.put(String.valueOf(refused.getErrorCode()));
    }
    return codes;
  }
}
