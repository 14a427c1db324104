// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.bean;

public class ServiceCreatorBean {
  public ServiceCreatorBean() { }
  public com.zoho.creator.platform.metaobject.ZCService getService(Long a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.platform.metaobject.ZCServiceClients getZCServiceClients(Object a0) { throw new UnsupportedOperationException(); }
}
