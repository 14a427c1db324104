// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.authz.workspace;

public class Workspace {
  public Workspace() { }
  public enum AccountType {
    CREATOR;
  }
  public enum BundleOrgType {
    ZOHO_ONE_BUNDLE, CREATOR_BUNDLE;
  }
  public enum CreatorVersion {
    CREATOR_6, CREATOR_5;
  }
}
