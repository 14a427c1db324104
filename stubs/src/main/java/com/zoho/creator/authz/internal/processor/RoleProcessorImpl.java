// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.internal.processor;

public class RoleProcessorImpl implements com.zoho.creator.authz.processor.RoleProcessor {
  public RoleProcessorImpl() { }
  public java.util.List<com.zoho.creator.authz.processor.RoleProcessor.RoleBean> getAllUserRolesOfApp(Object a0) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.authz.internal.processor.RoleProcessorImpl getInstance() { throw new UnsupportedOperationException(); }
}
