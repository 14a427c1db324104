// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.userbeanexecutor;

public class AuthFnBeanManager {
  public AuthFnBeanManager() { }
  public AuthFnBeanManager(com.zoho.creator.authz.userbeanexecutor.context.upsertuser.MultipleAppUserSharingContext a0) { }
  public void executeUserSharing() { throw new UnsupportedOperationException(); }
}
