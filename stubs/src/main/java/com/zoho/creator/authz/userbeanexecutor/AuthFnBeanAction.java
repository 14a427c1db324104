// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.userbeanexecutor;

public class AuthFnBeanAction {
  public AuthFnBeanAction() { }
  public enum CreatorUserSharingAction {
    ZOHO_ONE_CONFIRMED_USER_HANDLER, ZOHO_ONE_PENDING_USER_HANDLER;
  }
}
