// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.iam;

public interface IAMHelper {
  default String getEmail(Long a0) { throw new UnsupportedOperationException(); }
}
