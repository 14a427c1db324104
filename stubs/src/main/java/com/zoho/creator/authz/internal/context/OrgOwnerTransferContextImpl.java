// Stand-in for the maker's app-builder engine: what a transfer of an organisation's ownership takes (its workspace, the current and the proposed owner).
package com.zoho.creator.authz.internal.context;

public class OrgOwnerTransferContextImpl implements com.zoho.creator.authz.context.OrgOwnerTransferContext {
  private long workspaceId;
  private long existingOwner;
  private long proposedOwner;
  public OrgOwnerTransferContextImpl() { }
  public static com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder newBuilder(long workspaceId) {
    Builder builder = new Builder();
    builder.context.workspaceId = workspaceId;
    return builder;
  }
  public long getWorkspaceId() { return workspaceId; }
  public long getExistingOrgOwnerZohoUserId() { return existingOwner; }
  public long getProposedOrgOwnerZohoUserId() { return proposedOwner; }
  public static class Builder {
    private final OrgOwnerTransferContextImpl context = new OrgOwnerTransferContextImpl();
    public Builder() { }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl build() { return context; }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder setUserValidationRequired(boolean userValidationRequired) { return this; }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withBundleOrgType(com.zoho.creator.authz.workspace.Workspace.BundleOrgType bundleOrgType) { return this; }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withCreatorVersion(com.zoho.creator.authz.workspace.Workspace.CreatorVersion creatorVersion) { return this; }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withExistingOrgOwnerZohoUserId(long zohoUserId) { context.existingOwner = zohoUserId; return this; }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withInitiatingOrgOwnerZohoUserId(long zohoUserId) { return this; }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withProposedOrgOwnerZohoUserId(long zohoUserId) { context.proposedOwner = zohoUserId; return this; }
  }
}
