// Stand-in for the directory host that loads the platform's handlers: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.zohoone.vo;

public class ZohoOneAccount {
  public ZohoOneAccount() { }
  public String getDisplayName() { throw new UnsupportedOperationException(); }
  public String getDomainName() { throw new UnsupportedOperationException(); }
  public Object getProperty(String a0) { throw new UnsupportedOperationException(); }
}
