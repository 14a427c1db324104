// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.metaobject;

public class ZCUsers {
  public ZCUsers() { }
  public boolean getIsOrg() { throw new UnsupportedOperationException(); }
  public Long getZuid() { throw new UnsupportedOperationException(); }
  public boolean isObjectValid() { throw new UnsupportedOperationException(); }
}
