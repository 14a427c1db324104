// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.metaobject.account;

public class AccountMeta {
  public AccountMeta() { }
  public static class EnvironmentType {
    public EnvironmentType() { }
    public Object getDisplayName() { throw new UnsupportedOperationException(); }
    public Object getLinkName() { throw new UnsupportedOperationException(); }
  }
}
