// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authorization.account.deletion.util;

public interface AccountDeletion {
  default Boolean createCloseAccountSchedule(String a0, String a1) { throw new UnsupportedOperationException(); }
  default void deleteUserIdDependentTables(Long a0) { throw new UnsupportedOperationException(); }
  default Integer fetchPlanNumber() { throw new UnsupportedOperationException(); }
  default void updateMyUsersEntity(Long a0, String a1) { throw new UnsupportedOperationException(); }
}
