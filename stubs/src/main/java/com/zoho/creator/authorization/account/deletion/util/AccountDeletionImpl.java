// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.account.deletion.util;

public class AccountDeletionImpl implements com.zoho.creator.authorization.account.deletion.util.AccountDeletion {
  public AccountDeletionImpl() { }
  public static com.zoho.creator.authorization.account.deletion.util.AccountDeletionImpl getInstance(String a0) { throw new UnsupportedOperationException(); }
}
