// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.context.user;

public class OrgUserPermissionContext {
  public OrgUserPermissionContext() { }
  public boolean isAdministratorOrDeveloperOfAnyApp() { throw new UnsupportedOperationException(); }
  public boolean isAppAdministratorOfAnyApp() { throw new UnsupportedOperationException(); }
  public boolean isAppOwnerOfAnyApp() { throw new UnsupportedOperationException(); }
  public boolean isDeveloperOfAnyNonEnvApp() { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authz.internal.context.user.OrgUserPermissionContext.Builder newBuilder(com.zoho.creator.authz.workspace.Workspace.CreatorVersion a0) { throw new UnsupportedOperationException(); }
  public static class Builder {
    public Builder() { }
    public com.zoho.creator.authz.internal.context.user.OrgUserPermissionContext build() { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.internal.context.user.OrgUserPermissionContext.Builder withIsAdministratorOrDeveloperOfAnyApp(boolean a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.internal.context.user.OrgUserPermissionContext.Builder withIsAppAdministratorOfAnyApp(boolean a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.internal.context.user.OrgUserPermissionContext.Builder withIsAppOwnerOfAnyApp(boolean a0) { throw new UnsupportedOperationException(); }
    public com.zoho.creator.authz.internal.context.user.OrgUserPermissionContext.Builder withIsDeveloperOfAnyNonEnvApp(boolean a0) { throw new UnsupportedOperationException(); }
  }
}
