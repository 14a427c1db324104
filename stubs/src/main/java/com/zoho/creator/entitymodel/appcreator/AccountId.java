// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.entitymodel.appcreator;

public class AccountId {
  public AccountId() { }
  public String getLinkName() { throw new UnsupportedOperationException(); }
  public Long getScopeZaid() { throw new UnsupportedOperationException(); }
}
