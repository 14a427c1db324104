// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.metaobject;

public class ZCPackage {
  public ZCPackage() { }
  public Long getApplicationId() { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.ZCPackageVersion getPackageVersionEntity(Long a0) { throw new UnsupportedOperationException(); }
}
