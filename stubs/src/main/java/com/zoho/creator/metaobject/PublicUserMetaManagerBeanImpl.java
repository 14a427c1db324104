// Stand-in for the app-builder engine's public user registry: the table ZIDDetails of the gallery's store ("Public"), a row for each organisation and for each user that owns or joined one; a user of the sign-in directory is a personal account; members not run here throw UnsupportedOperationException.
package com.zoho.creator.metaobject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

public class PublicUserMetaManagerBeanImpl implements com.zoho.creator.metaobject.PublicUserMetaManagerBean {
  public PublicUserMetaManagerBeanImpl() { }
  public static com.zoho.creator.metaobject.PublicUserMetaManagerBeanImpl getInstance() {
    return new PublicUserMetaManagerBeanImpl();
  }
  public Long getCreatorUserIdByZid(long zid) {
    Row row = getZIDRow("ZID", zid);
    return row == null ? null : row.getLong("CREATOR_USER_ID");
  }
  public com.zoho.creator.metaobject.publicmeta.ZIDDetails getZIDDetailsByCreatorUserId(Long creatorUserId) {
    Row row = creatorUserId == null ? null : getZIDRow("CREATOR_USER_ID", creatorUserId);
    return row == null ? null : new com.zoho.creator.metaobject.publicmeta.ZIDDetails(row);
  }
  public com.zoho.creator.metaobject.ZCDomain getZCDomain(String a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.ZCUsers getZCUsersByScreenName(String a0) { throw new UnsupportedOperationException(); }
  public com.zoho.creator.metaobject.ZCUsers getZCUsersByZuid(long zuid) {
    return com.adventnet.appcreator.user.CreatorUser.getUserByZuid(zuid) == null ? null : new ZCUsers(zuid);
  }
  public com.zoho.creator.metaobject.publicmeta.ZIDDetails getZIDDetailsForZCCustomDomain(String a0) { throw new UnsupportedOperationException(); }

  /** The registry's row whose column (ZID, CREATOR_USER_ID or SCREEN_NAME) holds the value, or null. */
  public static Row getZIDRow(String column, Object value) {
    try {
      return com.adventnet.appcreator.util.AppCreatorUtil.getPersistence("Public").get("ZIDDetails", new Criteria(new Column("ZIDDetails", column), value, QueryConstants.EQUAL)).getRow("ZIDDetails");
    } catch (DataAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
