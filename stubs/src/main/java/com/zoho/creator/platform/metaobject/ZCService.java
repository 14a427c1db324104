// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.platform.metaobject;

public class ZCService {
  public ZCService() { }
  public Object getServiceId() { throw new UnsupportedOperationException(); }
}
