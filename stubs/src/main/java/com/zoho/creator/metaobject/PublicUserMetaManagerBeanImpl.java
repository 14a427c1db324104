// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.metaobject;

public class PublicUserMetaManagerBeanImpl implements com.zoho.creator.metaobject.PublicUserMetaManagerBean {
  public PublicUserMetaManagerBeanImpl() { }
  public Long getCreatorUserIdByScreenName(String a0) { throw new UnsupportedOperationException(); }
  public Long getCreatorUserIdByZid(long a0) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl getInstance() { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.ZCDomain getZCDomain(String a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.ZCUsers getZCUsersByScreenName(String a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.ZCUsers getZCUsersByZuid(long a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.publicmeta.ZIDDetails getZIDDetailsByCreatorUserID(Long a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.publicmeta.ZIDDetails getZIDDetailsByCreatorUserId(Long a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.publicmeta.ZIDDetails getZIDDetailsForZCCustomDomain(String a0) { throw new UnsupportedOperationException(); }
}
