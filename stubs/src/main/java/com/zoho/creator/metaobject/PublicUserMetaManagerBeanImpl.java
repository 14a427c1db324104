// Stand-in for the app-builder engine's public user registry: plain, each user of the sign-in directory is a personal account (no organisations); members not run here throw UnsupportedOperationException.
package com.zoho.creator.metaobject;

public class PublicUserMetaManagerBeanImpl implements com.zoho.creator.metaobject.PublicUserMetaManagerBean {
  public PublicUserMetaManagerBeanImpl() { }
  public static com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl getInstance() {
    return new PublicUserMetaManagerBeanImpl();
  }
  public com.zoho.creator.metaobject.ZCDomain getZCDomain(String a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.ZCUsers getZCUsersByScreenName(String a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.ZCUsers getZCUsersByZuid(long a0) {
    return com.adventnet.appcreator.user.CreatorUser.getUserByZuid(a0) == null ? null : new ZCUsers(a0);
  }
  public com.zoho.creator.metaobject.publicmeta.ZIDDetails getZIDDetailsForZCCustomDomain(String a0) { throw new UnsupportedOperationException(); }
}
