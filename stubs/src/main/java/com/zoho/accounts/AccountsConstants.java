// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.accounts;

public class AccountsConstants {
  public AccountsConstants() { }
  public enum OrgType {
    CREATOR;
    public int getType() { throw new UnsupportedOperationException(); }
  }
  public enum ServiceOrgType {
    BOOKINGS, CREATOR;
    public int getType() { throw new UnsupportedOperationException(); }
  }
}
