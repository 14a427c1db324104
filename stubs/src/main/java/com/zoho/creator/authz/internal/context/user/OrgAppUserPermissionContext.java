// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.context.user;

public class OrgAppUserPermissionContext {
  public OrgAppUserPermissionContext() { }
  public com.zoho.creator.authz.user.AppUser.Status getAppUserStatus() { throw new UnsupportedOperationException(); }
  public Long getApplicationId() { throw new UnsupportedOperationException(); }
  public zoho.duk.tuple.Pair<Long,com.zoho.creator.metaobject.account.AccountMeta.EnvironmentType> getDevEnvApp() { throw new UnsupportedOperationException(); }
  public Long getProfileId() { throw new UnsupportedOperationException(); }
  public Long getRoleId() { throw new UnsupportedOperationException(); }
  public zoho.duk.tuple.Pair<Long,com.zoho.creator.metaobject.account.AccountMeta.EnvironmentType> getStageEnvApp() { throw new UnsupportedOperationException(); }
  public boolean hasDevAppDeveloperAccessPermission() { throw new UnsupportedOperationException(); }
  public boolean hasDevToStageAppPublishPermission() { throw new UnsupportedOperationException(); }
  public boolean hasStageAppDeveloperAccessPermission() { throw new UnsupportedOperationException(); }
  public boolean hasStageToProductionAppPublishPermission() { throw new UnsupportedOperationException(); }
  public boolean isAppAdmin() { throw new UnsupportedOperationException(); }
  public boolean isAppAdministrator() { throw new UnsupportedOperationException(); }
  public boolean isAppDeveloper() { throw new UnsupportedOperationException(); }
  public boolean isAppUser() { throw new UnsupportedOperationException(); }
  public boolean isEnvEnabledApp() { throw new UnsupportedOperationException(); }
}
