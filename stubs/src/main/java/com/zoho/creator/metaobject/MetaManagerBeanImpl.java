// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.metaobject;

public class MetaManagerBeanImpl {
  public MetaManagerBeanImpl() { }
  public com.zoho.creator.metaobject.ZCApplication getApplication(String a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.Environments getEnvironments() { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.metaobject.MetaManagerBeanImpl getInstance() { throw new UnsupportedOperationException(); }
}
