// Stand-in for the maker's app-builder engine: the sharing of users' helpers (a member's permission given by the directory: "is_administrator" makes him an administrator of the space); members not run here throw UnsupportedOperationException.
package com.zoho.creator.authz.internal.helper;

public class UserFnBeanHelperImpl implements com.zoho.creator.authz.helper.UserFnBeanHelper {
  public UserFnBeanHelperImpl() { }
  public static com.zoho.creator.authz.internal.helper.UserFnBeanHelperImpl getInstance() {
    return new UserFnBeanHelperImpl();
  }
  /** The profile and role that the directory gives a member in an application ("profile_id", "role_id"). */
  @Override
  public com.zoho.creator.authz.user.OrgUser.Creator.AppPrivilege.Builder getCreatorAppPrivileges(org.json.JSONObject a0) {
    return new com.zoho.creator.authz.user.OrgUser.Creator.AppPrivilege.Builder()
        .withProfileId(a0.has("profile_id") ? a0.getLong("profile_id") : null).withRoleId(a0.has("role_id") ? a0.getLong("role_id") : null);
  }
  /** The platform's applications have no administrator profile: no member is shared to one. */
  @Override
  public boolean isUserSharedToAdministratorProfile(org.json.JSONObject a0) { return false; }
  @Override
  public void setOrgUserPermission(org.json.JSONObject a0, com.zoho.creator.authz.user.OrgUser.Builder a1, String a2) {
    a1.withRole(a0 != null && a0.optBoolean("is_administrator") ? 2 : 4);
  }
}
