// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.account.deletion.util;

public class AccountDeletionImpl implements com.zoho.creator.authorization.account.deletion.util.AccountDeletion {
  public AccountDeletionImpl() { }
  public Boolean createCloseAccountSchedule(String a0, String a1) { throw new UnsupportedOperationException(); }
  public void deleteUserIdDependentTables(Long a0) { throw new UnsupportedOperationException(); }
  public Integer fetchPlanNumber() { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authorization.account.deletion.util.AccountDeletionImpl getInstance(String a0) { throw new UnsupportedOperationException(); }
  public void updateMyUsersEntity(Long a0, String a1) { throw new UnsupportedOperationException(); }
}
