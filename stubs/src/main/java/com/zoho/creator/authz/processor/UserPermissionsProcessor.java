// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.processor;

public interface UserPermissionsProcessor {
  default Object getPermissionByUserId(long a0) { throw new UnsupportedOperationException(); }
  default boolean isAdministrator(long a0) { throw new UnsupportedOperationException(); }
}
