// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.helper;

public interface UserFnBeanHelper {
  default com.zoho.creator.authz.user.OrgUser.Creator.AppPrivilege.Builder getCreatorAppPrivileges(org.json.JSONObject a0) { throw new UnsupportedOperationException(); }
  default boolean isUserSharedToAdministratorProfile(org.json.JSONObject a0) { throw new UnsupportedOperationException(); }
  default void setOrgUserPermission(org.json.JSONObject a0, com.zoho.creator.authz.user.OrgUser.Builder a1, String a2) { throw new UnsupportedOperationException(); }
}
