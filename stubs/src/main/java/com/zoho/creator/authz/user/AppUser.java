// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.user;

public class AppUser {
  public AppUser() { }
  public enum Status {
    ACTIVE, PARTIAL_SUCCESS, SUCCESS;
  }
}
