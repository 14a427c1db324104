// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.cda;

public class CreatorDataAccess {
  public CreatorDataAccess() { }
  public static com.zoho.creator.cda.CreatorDataAccess getDBAccess() { throw new UnsupportedOperationException(); }
  public com.zoho.commons.db.rdbms.ZCDataSet getDataSet(com.adventnet.ds.query.SelectQuery a0) { throw new UnsupportedOperationException(); }
  public com.zoho.commons.db.rdbms.ZCDataSet getDataSet(com.adventnet.ds.query.SelectQuery a0, com.zoho.commons.db.rdbms.options.SelectQueryOptions a1) { throw new UnsupportedOperationException(); }
}
