// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.context;

public class OrgOwnerTransferContextImpl implements com.zoho.creator.authz.context.OrgOwnerTransferContext {
  public OrgOwnerTransferContextImpl() { }
  public static com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder newBuilder(long a0) { throw new UnsupportedOperationException(); }
  public static class Builder {
    public Builder() { }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl build() { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder setUserValidationRequired(boolean a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withBundleOrgType(com.zoho.creator.authz.workspace.Workspace.BundleOrgType a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withCreatorVersion(com.zoho.creator.authz.workspace.Workspace.CreatorVersion a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withExistingOrgOwnerZohoUserId(long a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withInitiatingOrgOwnerZohoUserId(long a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.internal.context.OrgOwnerTransferContextImpl.Builder withProposedOrgOwnerZohoUserId(long a0) { throw new UnsupportedOperationException(); }
  }
}
