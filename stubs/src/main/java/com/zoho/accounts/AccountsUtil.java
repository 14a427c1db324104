// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.accounts;

public class AccountsUtil {
  public AccountsUtil() { }
  public static int getInt(Object a0) { throw new UnsupportedOperationException(); }
}
