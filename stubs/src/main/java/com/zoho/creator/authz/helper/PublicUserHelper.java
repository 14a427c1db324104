// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.helper;

public interface PublicUserHelper {
  default com.zoho.creator.authz.workspace.Workspace.CreatorVersion getCreatorVersion(long a0) { throw new UnsupportedOperationException(); }
}
