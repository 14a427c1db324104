// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.manager;

public class AuthManager {
  public AuthManager() { }
  public static com.zoho.creator.authz.functionbean.OrgOwnerFnBean getOrgOwnerFnBean() {
    return new com.zoho.creator.authz.functionbean.OrgOwnerFnBean();
  }
}
