// Stand-in for the directory host that loads the platform's handlers: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.zohoone.vo;

public class ZohoOneOrg {
  public ZohoOneOrg() { }
  public boolean canRedirectToUnifiedUI(String a0) { throw new UnsupportedOperationException(); }
  public Object getAccountType() { throw new UnsupportedOperationException(); }
  public long getBundleOrgId() { throw new UnsupportedOperationException(); }
  public String getOrgId() { throw new UnsupportedOperationException(); }
  public boolean isCreatorPlus() { throw new UnsupportedOperationException(); }
  public boolean isDirectory() { throw new UnsupportedOperationException(); }
  public boolean isUnifiedUISupported(String a0) { throw new UnsupportedOperationException(); }
  public boolean isZohoOne() { throw new UnsupportedOperationException(); }
}
