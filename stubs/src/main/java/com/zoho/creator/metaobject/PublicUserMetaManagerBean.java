// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.metaobject;

public interface PublicUserMetaManagerBean {
  default Long getCreatorUserIdByScreenName(String a0) { throw new UnsupportedOperationException(); }
  default Long getCreatorUserIdByZid(long a0) { throw new UnsupportedOperationException(); }
  default com.zoho.creator.metaobject.ZCDomain getZCDomain(String a0) { throw new UnsupportedOperationException(); }
  default com.zoho.creator.metaobject.ZCUsers getZCUsersByScreenName(String a0) { throw new UnsupportedOperationException(); }
  default com.zoho.creator.metaobject.ZCUsers getZCUsersByZuid(long a0) { throw new UnsupportedOperationException(); }
  default com.zoho.creator.metaobject.publicmeta.ZIDDetails getZIDDetailsByCreatorUserID(Long a0) { throw new UnsupportedOperationException(); }
  default com.zoho.creator.metaobject.publicmeta.ZIDDetails getZIDDetailsByCreatorUserId(Long a0) { throw new UnsupportedOperationException(); }
  default com.zoho.creator.metaobject.publicmeta.ZIDDetails getZIDDetailsForZCCustomDomain(String a0) { throw new UnsupportedOperationException(); }
}
