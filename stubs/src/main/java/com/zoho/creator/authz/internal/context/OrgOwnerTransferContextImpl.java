// Stand-in for the maker's app-builder engine: what a transfer of an organisation's ownership takes (its workspace, the current and the proposed owner).
package com.zoho.creator.authz.internal.context;

public class OrgOwnerTransferContextImpl implements com.zoho.creator.authz.context.OrgOwnerTransferContext {
  private long workspaceId;
  private long existingOwner;
  private long proposedOwner;
  public OrgOwnerTransferContextImpl() { }
  public static com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder newBuilder(long a0) {
    Builder builder = new Builder();
    builder.context.workspaceId = a0;
    return builder;
  }
  public long getWorkspaceId() { return workspaceId; }
  public long getExistingOrgOwnerZohoUserId() { return existingOwner; }
  public long getProposedOrgOwnerZohoUserId() { return proposedOwner; }
  public static class Builder {
    private final OrgOwnerTransferContextImpl context = new OrgOwnerTransferContextImpl();
    public Builder() { }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl build() { return context; }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder setUserValidationRequired(boolean a0) { return this; }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withBundleOrgType(com.zoho.creator.authz.workspace.Workspace.BundleOrgType a0) { return this; }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withCreatorVersion(com.zoho.creator.authz.workspace.Workspace.CreatorVersion a0) { return this; }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withExistingOrgOwnerZohoUserId(long a0) { context.existingOwner = a0; return this; }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withInitiatingOrgOwnerZohoUserId(long a0) { return this; }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withProposedOrgOwnerZohoUserId(long a0) { context.proposedOwner = a0; return this; }
  }
}
