// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.helper;

public interface AppUserHelper {
  default Long getAppOwnerUserId(long a0) { throw new UnsupportedOperationException(); }
  default String getAppUserProfileName(Object a0, long a1) { throw new UnsupportedOperationException(); }
  default com.adventnet.persistence.DataObject getAppUsers(Long a0, Long a1) throws com.adventnet.persistence.DataAccessException { throw new UnsupportedOperationException(); }
  default boolean isActiveAppUser(long a0, long a1) { throw new UnsupportedOperationException(); }
  default boolean isAdministratorOrDeveloper(long a0, long a1) { throw new UnsupportedOperationException(); }
  default boolean isDeveloper(long a0, long a1) { throw new UnsupportedOperationException(); }
  default boolean isDeveloperInNonEnvApp(long a0) { throw new UnsupportedOperationException(); }
  default boolean isNonEnvApplicationsDeveloper(long a0, long a1) { throw new UnsupportedOperationException(); }
}
