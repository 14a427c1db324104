// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.entitymodel.appcreator;

public class Profiles {
  public Profiles() { }
  public Object getName() { throw new UnsupportedOperationException(); }
  public Long getProfileId() { throw new UnsupportedOperationException(); }
  public Integer getType() { throw new UnsupportedOperationException(); }
}
