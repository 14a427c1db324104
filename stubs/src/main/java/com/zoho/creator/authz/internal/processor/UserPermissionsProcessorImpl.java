// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.processor;

public class UserPermissionsProcessorImpl implements com.zoho.creator.authz.processor.UserPermissionsProcessor {
  public UserPermissionsProcessorImpl() { }
  public static com.zoho.creator.authz.internal.processor.UserPermissionsProcessorImpl getInstance() { throw new UnsupportedOperationException(); }
}
