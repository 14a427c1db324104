// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.edit.userpermission;

public class AppUserProcessor {
  public AppUserProcessor() { }
  public AppUserProcessor(com.zoho.creator.edit.userpermission.AppUserContext context) { }
  public void process() { throw new UnsupportedOperationException(); }
}
