// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.helper;

public class UserFnBeanHelperImpl implements com.zoho.creator.authz.helper.UserFnBeanHelper {
  public UserFnBeanHelperImpl() { }
  public com.zoho.creator.authz.user.OrgUser.Creator.AppPrivilege.Builder getCreatorAppPrivileges(org.json.JSONObject a0) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authz.internal.helper.UserFnBeanHelperImpl getInstance() { throw new UnsupportedOperationException(); }
  public boolean isUserSharedToAdministratorProfile(org.json.JSONObject a0) { throw new UnsupportedOperationException(); }
  public void setOrgUserPermission(org.json.JSONObject a0, com.zoho.creator.authz.user.OrgUser.Builder a1, String a2) { throw new UnsupportedOperationException(); }
}
