// Stand-in for the maker's app-builder engine: deletes an application from its space's store.
package com.zoho.creator.dmo.manager;

public class CleanupManager {
  public CleanupManager() { }
  public static void doAppDeletion(com.zoho.creator.dmo.delete.DeleteAppParams params) throws com.adventnet.persistence.DataAccessException {
    com.adventnet.appcreator.util.AppCreatorUtil.getPersistence(params.getAppOwnerZuid()).delete(new com.adventnet.ds.query.Criteria(
        new com.adventnet.ds.query.Column("WebApplication", "APPLICATION_ID"), params.getAppId(), com.adventnet.ds.query.QueryConstants.EQUAL));
  }
}
