// Stand-in for the directory host that loads the platform's handlers: the members the platform calls (the org of the host's request is a Zoho One org); one that is not run here throws UnsupportedOperationException.
package com.zoho.zohoone.vo;

public class ZohoOneOrg {
  /** The directory org's id; here a workspace's org is known by the workspace's id (none for the host's request org). */
  private final String orgId;
  public ZohoOneOrg() { this(null); }
  public ZohoOneOrg(String orgId) { this.orgId = orgId; }
  public boolean canRedirectToUnifiedUI(String a0) { throw new UnsupportedOperationException(); }
  public Object getAccountType() { return "ZOHOONE"; }
  public long getBundleOrgId() { throw new UnsupportedOperationException(); }
  public String getOrgId() { return orgId; }
  public boolean isCreatorPlus() { return false; }
  public boolean isDirectory() { return false; }
  public boolean isUnifiedUISupported(String a0) { throw new UnsupportedOperationException(); }
  public boolean isZohoOne() { return true; }
}
