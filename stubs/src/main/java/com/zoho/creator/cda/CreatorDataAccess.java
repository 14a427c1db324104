// Stand-in for the maker's app-builder engine: its data access runs a query on the current space's store.
package com.zoho.creator.cda;

public class CreatorDataAccess {
  public CreatorDataAccess() { }
  public static com.zoho.creator.cda.CreatorDataAccess getDBAccess() { return new CreatorDataAccess(); }
  public com.zoho.commons.db.rdbms.ZCDataSet getDataSet(com.adventnet.ds.query.SelectQuery query) throws com.adventnet.persistence.DataAccessException {
    String table = query.getTableList().get(0).getTableName();
    return new com.zoho.commons.db.rdbms.ZCDataSet(com.adventnet.appcreator.util.AppCreatorUtil.getPersistence().get(query).getRows(table));
  }
  public com.zoho.commons.db.rdbms.ZCDataSet getDataSet(com.adventnet.ds.query.SelectQuery query, com.zoho.commons.db.rdbms.options.SelectQueryOptions options) throws com.adventnet.persistence.DataAccessException {
    return getDataSet(query);
  }
}
