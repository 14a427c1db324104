// Stand-in for the maker's app-builder engine: the sharing of users' helpers (a member's permission given by the directory: "is_administrator" makes him an administrator of the space); members not run here throw UnsupportedOperationException.
package com.zoho.creator.authz.internal.helper;

public class UserFnBeanHelperImpl implements com.zoho.creator.authz.helper.UserFnBeanHelper {
  public UserFnBeanHelperImpl() { }
  public static com.zoho.creator.authz.internal.helper.UserFnBeanHelperImpl getInstance() {
    return new UserFnBeanHelperImpl();
  }
  /** The profile and role that the directory gives a member in an application ("profile_id", "role_id"). */
  @Override
  public com.zoho.creator.authz.user.OrgUser.Creator.AppPrivilege.Builder getCreatorAppPrivileges(org.json.JSONObject permission) {
    return new com.zoho.creator.authz.user.OrgUser.Creator.AppPrivilege.Builder()
        .withProfileId(permission.has("profile_id") ? permission.getLong("profile_id") : null).withRoleId(permission.has("role_id") ? permission.getLong("role_id") : null);
  }
  /** The platform's applications have no administrator profile: no member is shared to one. */
  @Override
  public boolean isUserSharedToAdministratorProfile(org.json.JSONObject a0) { return false; }
  @Override
  public void setOrgUserPermission(org.json.JSONObject permission, com.zoho.creator.authz.user.OrgUser.Builder builder, String a2) {
    builder.withRole(permission != null && permission.optBoolean("is_administrator") ? 2 : 4);
  }
}
