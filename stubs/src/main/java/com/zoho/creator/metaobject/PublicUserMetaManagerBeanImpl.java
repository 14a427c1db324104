// Stand-in for the app-builder engine's public user registry: it holds no organisation accounts here, so a lookup by user finds none; members not run here throw UnsupportedOperationException.
package com.zoho.creator.metaobject;

public class PublicUserMetaManagerBeanImpl implements com.zoho.creator.metaobject.PublicUserMetaManagerBean {
  public PublicUserMetaManagerBeanImpl() { }
  public Long getCreatorUserIdByScreenName(String a0) { throw new UnsupportedOperationException(); }
  public Long getCreatorUserIdByZid(long a0) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl getInstance() {
    return new PublicUserMetaManagerBeanImpl();
  }
  public com.zoho.creator.metaobject.ZCDomain getZCDomain(String a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.ZCUsers getZCUsersByScreenName(String a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.ZCUsers getZCUsersByZuid(long a0) {
    return null;
  }
  public com.zoho.creator.metaobject.publicmeta.ZIDDetails getZIDDetailsByCreatorUserID(Long a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.publicmeta.ZIDDetails getZIDDetailsByCreatorUserId(Long a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.publicmeta.ZIDDetails getZIDDetailsForZCCustomDomain(String a0) { throw new UnsupportedOperationException(); }
}
