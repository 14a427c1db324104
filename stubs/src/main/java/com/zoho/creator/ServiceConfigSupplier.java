// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator;

public class ServiceConfigSupplier {
  public ServiceConfigSupplier() { }
  public com.zoho.accounts.AccountsConstants.OrgType getIAMOrgType() { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.ServiceConfigSupplier getInstance() { throw new UnsupportedOperationException(); }
  public String getZohoOneAppName() { throw new UnsupportedOperationException(); }
}
