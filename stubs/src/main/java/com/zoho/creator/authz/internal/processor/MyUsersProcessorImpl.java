// Stand-in for the maker's app-builder engine: the current space's users (table MyUsers) by id or address.
package com.zoho.creator.authz.internal.processor;

public class MyUsersProcessorImpl implements com.zoho.creator.authz.processor.MyUsersProcessor {
  public MyUsersProcessorImpl() { }
  public static com.zoho.creator.authz.internal.processor.MyUsersProcessorImpl getInstance() {
    return new MyUsersProcessorImpl();
  }
  @Override
  public Object getCreatorUserBeanByEmail(String emailId) {
    return bean("EMAIL_ID", emailId);
  }
  @Override
  public Object getUserBeanByZuid(Long zuid) {
    return bean("ZUID", zuid);
  }
  /** The user whose column holds the value, or null. */
  static com.zoho.creator.authz.processor.MyUsersProcessor.UserBean bean(String column, Object value) {
    try {
      com.adventnet.persistence.Row row = com.adventnet.appcreator.util.AppCreatorUtil.getPersistence().get("MyUsers",
          new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("MyUsers", column), value, com.adventnet.ds.query.QueryConstants.EQUAL)).getRow("MyUsers");
      return row == null ? null : new com.zoho.creator.authz.processor.MyUsersProcessor.UserBean(row);
    } catch (com.adventnet.persistence.DataAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
