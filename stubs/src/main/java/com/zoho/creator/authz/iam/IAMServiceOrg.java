// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.iam;

public class IAMServiceOrg {
  public IAMServiceOrg() { }
  public boolean updateServiceMemberStatus(long a0, com.zoho.creator.authz.iam.IAMServiceOrg.IAMUserStatus a1) { throw new UnsupportedOperationException(); }
  public static class IAMUserStatus {
    public IAMUserStatus() { }
    public static com.zoho.creator.authz.iam.IAMServiceOrg.IAMUserStatus fromBooleanValue(boolean a0) { throw new UnsupportedOperationException(); }
  }
}
