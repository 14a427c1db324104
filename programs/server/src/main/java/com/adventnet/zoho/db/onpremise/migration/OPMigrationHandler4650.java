/*
 * Runs one-time updates on the resource metadata store, mostly inside TransactionUtil callbacks.
 * ZA_M74_CatchUpMigration runs a fixed chain of steps, and each step logs or drops its own
 * exceptions so later steps still run. ZA_M73_Migration stands apart from that chain: it asks up
 * to 50 live source databases for their character set and stores the result as a database
 * property, with a fallback flag when that fails. The only state shared across calls is the single
 * lazily built instance; ZA_M73_Migration also swaps the thread-local context for each database
 * and restores it afterwards.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.zoho.db.clouddb.CloudDBConstants;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.framework.query.SQLQueryUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler4650 {

	
	private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler4650.class.getName());
	private static OPMigrationHandler4650 migration = null;

	/**
	 * Builds the instance on the first call and returns that same object on every later call; the
	 * class has no other instance fields.
	 */
	public static OPMigrationHandler4650 getInstance() {
		if (migration == null) {
			migration = new OPMigrationHandler4650();
		}
		return migration;
	}

	/**
	 * None of these steps throws, because each handles its own exceptions, so one failing step
	 * never stops the ones after it; ZA_M73_Migration is not part of this chain.
	 */
	public void ZA_M74_CatchUpMigration() {
		LOGGER.log(Level.INFO, "ZA_M74Migration() started.");
		ZA_M66_Migration();

		ZA_M68_2_Migration();

		ZA_M72_Migration();

		ZA_M74_Migration();

		ReadOnlyUser_Migration();

		LOGGER.log(Level.INFO, "ZA_M74Migration() finished");
	}

	/**
	 * Trace for a row with ID 7 and conndbinfoid 3, where the sequence yields 101: the statement
	 * becomes "update JiraImportedProjIds set ID=101 where conndbinfoid = 3 and ID = 7".
	 */
	public void ZA_M74_Migration() {
		try {
			// Rows are read before the transaction opens. Columns 0 and 1 of each row, its ID and
			// conndbinfoid, are the update key.
			ArrayList<Object[]> resultSet = SQLQueryAPI
					.getAsListOfArray("select * from JiraImportedProjIds", AdapterUtil.getResourceMetaDataAdapter());
			TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {

				@Override
				public boolean executeCode(Object callBackData) throws Exception {
					try {

						// Each row draws a new sequence value, which only that row takes, so rows
						// sharing a conndbinfoid keep distinct IDs.
						for (int i = 0; i < resultSet.size(); i++) {
							String updateIDQuery = "update JiraImportedProjIds set ID="
									+ ZDBMetaDataUtil.getNextSeqGenValue("JiraImportedProjIds.ID")
									+ " where conndbinfoid = " + resultSet.get(i)[1] + " and ID = " + resultSet.get(i)[0];
							SQLQueryAPI.executeUpdate(updateIDQuery, AdapterUtil.getResourceMetaDataAdapter());
						}
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE,
								"Exception occured when handling JiraImportedProjIds migration");
					}
					return true;
				}
			}, null);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured when handling JiraImportedProjIds migration", e);
		}
	}

	/**
	 * Picks active databases created by 'zdbintegremotedb' whose type is in the listed set, with
	 * the limit clause capping them at 50. Each database is handled in its own try block, so one
	 * failure only affects that database.
	 */
	public void ZA_M73_Migration() {
		int limit = 50;
		try {

			String Qry1 = "Select zdb.ID,zr.DATABASETYPE,zr.ENCRYPTED_CLOUDDATABASENAME from ZDBDatabase zdb join ZRCloudDBDataSource zr on zr.DBID=zdb.ID and zdb.STATUS=1 and zdb.CREATEDBYSERVICE='zdbintegremotedb' and zr.DATABASETYPE IN (0,1,15,16,4,5,17) limit "
							+ limit;
			ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(Qry1, AdapterUtil.getResourceMetaDataAdapter());

			TransactionUtil.InvokeInsideTransaction iit = new TransactionUtil.InvokeInsideTransaction() {

				@Override
				public boolean executeCode(Object callBackData) throws Exception {
					LOGGER.log(Level.SEVERE," Total DBIDs for schema : {0} ",result.size());
					if(result != null && !result.isEmpty()) {
						for(Object[] currObj : result) {
							Long dbId = (Long) currObj[0];
							LOGGER.log(Level.SEVERE,"Live Connect Character Set Migration started for the DBID {0} ", dbId);
							Object threadLocalObj = null;
							try {
								// Saves the current thread-local value and then points it at this
								// database. The finally block restores the saved value, so the
								// next iteration and the caller keep their own context.
								threadLocalObj = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
								APIFactoryProvider.getThreadLocalAPI().setThreadLocalForGeneratedId(dbId);
								String charSetQuery = null;
								int dbType = (int)(currObj[1]);
								// MySQL types ask for the database default character set, and SQL
								// Server types ask for the collation of the decrypted database
								// name. A type in neither list leaves the query null.
								if(CloudDBConstants.MYSQLLIST.contains(dbType)) {
									charSetQuery = "SELECT @@character_set_database";
								}
								else if(CloudDBConstants.SQLSERVERLIST.contains(dbType)) {
									String dbName = EARUtil.decrypt(currObj[2]);
									charSetQuery = "SELECT collation_name FROM sys.databases where name ='"+dbName+"'";
								}
								// A null query skips the lookup, so that database gets neither the
								// character-set property nor the fallback flag.
								if(charSetQuery != null) {
									Object obj = null;
									// The query runs on the source database itself, reached through
									// this database's live connection details.
									try (Connection con = RemoteDBAPI.getRemoteMetaDataFetcherObject(RemoteDBAPI.getDBConnectionMapDetails(dbId)).getConnection();
											Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(charSetQuery)) {
										// An empty result gives null, and no property is written.
										obj = rs.next() ? rs.getObject(1) : null;
									}
									String characterSet = obj != null ? obj.toString() : null;
									// Any value containing "utf8" in any case, for example
									// "utf8mb4", is left without a property.
									if(characterSet != null && !characterSet.toLowerCase().contains("utf8")) {
										if(CloudDBConstants.SQLSERVERLIST.contains(dbType)) {
											// A collation is turned into a charset name by
											// splitting on "_": "SQL_Latin1_General_CP1_CI_AS"
											// yields element 1, "Latin1", and
											// "Latin1_General_CI_AS" yields element 0, "Latin1".
											characterSet = characterSet.startsWith("SQL_") ? characterSet.split("_")[1]:characterSet.split("_")[0] ;
										}
										// The property is stored only when the JVM recognises the
										// name. Otherwise the database is flagged for the old
										// character-set flow.
										if(Charset.isSupported(characterSet)) {
											AdminAction.addDBPropInTxn("LIVECONNECT_SOURCEDB_CHARACTERSET",
													characterSet, dbId, null);
											LOGGER.log(Level.SEVERE,"Characterset successfully added for DBID {0}", dbId);
										}
										else {
											LOGGER.log(Level.SEVERE,"Characterset not supported for DBID {0}", dbId);
											try {
												AdminAction.addDBPropInTxn("OLD_RDB_CHARACTERSET_FLOW", "true",
														dbId, null);
												LOGGER.log(Level.SEVERE,"OLD_RDB_CHARACTERSET_FLOW Property enabled for DBID {0} ", dbId);
											}
											catch(Exception exception) {
												LOGGER.log(Level.SEVERE,"OLD_RDB_CHARACTERSET_FLOW Property not enabled for DBID {0} ", dbId);
												LOGGER.log(Level.SEVERE,"OLD_RDB_CHARACTERSET_FLOW Property ERROR Stack Trace {0} ", exception);
											}
										}
									}
								}
							}
							catch(Exception ex) {
								LOGGER.log(Level.SEVERE,"US Live connect CharacterSet Migration ERROR for the DBID {0} ", dbId);
								LOGGER.log(Level.SEVERE,"US Live connect CharacterSet Migration ERROR Stack Trace {0} ", ex);
								try {
									AdminAction.addDBPropInTxn("OLD_RDB_CHARACTERSET_FLOW", "true", dbId, null);
									LOGGER.log(Level.SEVERE,"OLD_RDB_CHARACTERSET_FLOW Property enabled for DBID {0} ", dbId);
								}
								catch(Exception exception) {
									LOGGER.log(Level.SEVERE,"OLD_RDB_CHARACTERSET_FLOW Property not enabled for DBID {0} ", dbId);
									LOGGER.log(Level.SEVERE,"OLD_RDB_CHARACTERSET_FLOW Property ERROR Stack Trace {0} ", exception);
								}
							}
							finally {
								try {
									APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocalObj);
								} catch (Exception ex) {
									LOGGER.log(Level.SEVERE, "error while setting threadlocal", ex);
								}
							}
						}
					}
					LOGGER.log(Level.SEVERE,"************* Live Connect CharacterSet Migration Ends ****************");
					return true;
				}
			};

			// Both catch blocks log the same message without the exception, so a failure here
			// gives no trace.
			try {
				TransactionUtil.invokeInTransaction(iit, null);
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured when handling Live Connect CharacterSet migration");
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured when handling Live Connect CharacterSet migration");
		}
	}

	/**
	 * Has an empty body, so this step of the catch-up chain changes nothing.
	 */
	public void ZA_M68_2_Migration() {
	}

	public void ZA_M72_Migration() {
		ZUIDPopulationInZDBSlideShow();
		ZAShopifyMarketingPlusPluginPlansAction();
	}

	public void ZA_M66_Migration() {
	}

	/**
	 * Fills in CREATEDBY_ZUID and MODIFIEDBY_ZUID for slideshows that have no creator, using the
	 * OWNER_ZUID of the ROLE 0 user in the same ZSOID as the slideshow's database. The IS NULL
	 * filter means rows filled on an earlier run are not touched again.
	 */
	public void ZUIDPopulationInZDBSlideShow() {
		try {
			TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
				
				@Override
				public boolean executeCode(Object callBackData) throws Exception {

					try {
						ArrayList<Long> dbIds = SQLQueryAPI
								.getAsList("SELECT distinct(DBID) from ZDBSlideshow where CREATEDBY_ZUID is NULL", 1, AdapterUtil.getResourceMetaDataAdapter());
						// Waits one second after reading the DBID list and before the updates
						// begin.
						Thread.sleep(1000);
						for(Long dbId : dbIds)
						{
							// Each database has its own catch, so a failed update for one DBID is
							// logged and the loop goes on to the next.
							try{
								// For dbId 42, only slideshows of database 42 that still lack a
								// creator are updated. If no ROLE 0 user joins, no row matches and
								// those slideshows stay null.
								String updateZuidQry = "Update ZDBSlideshow as ss set CREATEDBY_ZUID = ul.OWNER_ZUID, MODIFIEDBY_ZUID = ul.OWNER_ZUID FROM ZDBDatabase db join ZDBUserList ul on ul.ZSOID = db.ZSOID where db.ID = ss.DBID and ul.ROLE = 0 and ss.DBID ="+dbId+ " and ss.CREATEDBY_ZUID IS NULL";
								SQLQueryAPI.executeUpdate(updateZuidQry, AdapterUtil.getResourceMetaDataAdapter());
								LOGGER.log(Level.INFO,"ZDBSlideshow zuid population completed for dbId {0} ",new Object[]{dbId});
							}
							catch(Exception ex)
							{
								LOGGER.log(Level.SEVERE,"Exception in updating zuid in slideshow for the dbid ",new Object[]{dbId});
								LOGGER.log(Level.SEVERE,"Exception trace is ",ex);
							}
						}

					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception occured when populating ZDBSlideshow.CREATEDBY",e);
					}
					return true;
				}
			}, null);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured when populating ZDBSlideshow transaction");
		}
	}


	/**
	 * Wraps addNewPlan so its exceptions are logged and not rethrown, which lets the catch-up
	 * chain carry on.
	 */
	public void ZAShopifyMarketingPlusPluginPlansAction()
    {
        try
        {
            addNewPlan();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
        }
    }

    /**
     * Adds four ZDBPlan rows, PLANID 33104 to 33107. The first three use their own PLANID as
     * TRIALID, and the last uses 33304.
     */
    public void addNewPlan() throws Exception
    {
        List<String> sqlList=new ArrayList<>();

        // adding plan
        sqlList.add("insert into ZDBPlan (PLANID,PLAN_DISPLAY_NAME,NO_OF_DB,NO_OF_ROWS,NO_OF_USERS,NO_OF_QT,SCHEDULED_IMPORT,MULTIPLEDBOWNER,REBRANDING,BACKUP,COST,TRIALID,API_UNITS,API_FREQ_LIMITS,NO_OF_MAIL_SCH,NO_OF_REPORTS,DBGROUP,PVTLINK,SLIDESHOW,LIVECHAT,IMPORT_FROM_EMAIL,AUDITLOG,NO_OF_ALERT_SCH,NO_OF_SNAPSHOT_SCH,MULTIPLEADMIN,ACTIVITYLOG,HOURLY_SCHEDULE,MINUTE_SCHEDULE) values (33104,'Shopify Plugin Basic',1,250000,1,100000,100000,false,false,false,20,33104,4000,50,5,100000,false,false,false,false,     false,false,5,100000,false,false,false,false)");

        sqlList.add("insert into ZDBPlan (PLANID,PLAN_DISPLAY_NAME,NO_OF_DB,NO_OF_ROWS,NO_OF_USERS,NO_OF_QT,SCHEDULED_IMPORT,MULTIPLEDBOWNER,REBRANDING,BACKUP,COST,TRIALID,API_UNITS,API_FREQ_LIMITS,NO_OF_MAIL_SCH,NO_OF_REPORTS,DBGROUP,PVTLINK,SLIDESHOW,LIVECHAT,IMPORT_FROM_EMAIL,AUDITLOG,NO_OF_ALERT_SCH,NO_OF_SNAPSHOT_SCH,MULTIPLEADMIN,ACTIVITYLOG,HOURLY_SCHEDULE,MINUTE_SCHEDULE) values (33105,'Shopify Plugin Standard',1,750000,1,100000,100000,false,false,false,50,33105,10000,50,10,100000,false,false,false,false,false,false,10,100000,false,false,true,false)");

        sqlList.add("insert into ZDBPlan (PLANID,PLAN_DISPLAY_NAME,NO_OF_DB,NO_OF_ROWS,NO_OF_USERS,NO_OF_QT,SCHEDULED_IMPORT,MULTIPLEDBOWNER,REBRANDING,BACKUP,COST,TRIALID,API_UNITS,API_FREQ_LIMITS,NO_OF_MAIL_SCH,NO_OF_REPORTS,DBGROUP,PVTLINK,SLIDESHOW,LIVECHAT,IMPORT_FROM_EMAIL,AUDITLOG,NO_OF_ALERT_SCH,NO_OF_SNAPSHOT_SCH,MULTIPLEADMIN,ACTIVITYLOG,HOURLY_SCHEDULE,MINUTE_SCHEDULE) values (33106,'Shopify Plugin Premium',1,2500000,1,100000,100000,false,false,false,125,33106,30000,50,25,100000,false,false,false,true,true,false,25,100000,false,false,true,true)");

        sqlList.add("insert into ZDBPlan (PLANID,PLAN_DISPLAY_NAME,NO_OF_DB,NO_OF_ROWS,NO_OF_USERS,NO_OF_QT,SCHEDULED_IMPORT,MULTIPLEDBOWNER,REBRANDING,BACKUP,COST,TRIALID,API_UNITS,API_FREQ_LIMITS,NO_OF_MAIL_SCH,NO_OF_REPORTS,DBGROUP,PVTLINK,SLIDESHOW,LIVECHAT,IMPORT_FROM_EMAIL,AUDITLOG,NO_OF_ALERT_SCH,NO_OF_SNAPSHOT_SCH,MULTIPLEADMIN,ACTIVITYLOG,HOURLY_SCHEDULE,MINUTE_SCHEDULE) values (33107,'Marketing Plus',100000,5000000,0,100000,100000,true,true,true,0,33304,50000,50,40,100000,true,true,true,false,true,true,40,100000,true,true,true,true)");
    
         // All four inserts run through SQLQueryUtil.executeUpdateSQLs in a single callback, on
         // the adapter chosen by ZDBSecurityConstants.SHAREINFONAMESPACEZSOID instead of the
         // default adapter.
         TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {
                SQLQueryUtil.executeUpdateSQLs(sqlList,AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
                return true;
            }
        },null);

        // Logged only when the transaction call returns without throwing.
        LOGGER.log(Level.INFO, "Shopify Plugin Plans Added Successfully");
    }

    /**
     * Sets LastFetchTime to a fixed value on every ConnectorDBInfo row whose ServiceName is 'apm'.
     * Exceptions go to the caller.
     */
    public void updateAPMConnLastFetchTime() throws Exception {
    	LOGGER.info("APM Connectors' Last Fetch Time Update started");
        TransactionUtil.invokeInNewTransaction(callBackData -> {
        	SQLQueryAPI.executeUpdate("UPDATE ConnectorDBInfo SET LastFetchTime=1616351400000 WHERE ServiceName='apm'", AdapterUtil.getResourceMetaDataAdapter());
            return true;
        }, null);
        LOGGER.info("APM Connectors' Last Fetch Time Update ended");
    }
    
	/**
	 * Inserts a single ZDBAddOn row: ADDONID 12 under plan 33204, with NO_OF_ROUSERS 1 and every
	 * other limit set to zero or false. An insert failure is logged inside the callback, and an
	 * exception from the outer call is dropped without logging.
	 */
	public void ReadOnlyUser_Migration() {
		try {
			TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {

				@Override
				public boolean executeCode(Object callBackData) throws Exception {
					try {
						String updateIDQuery = "insert into ZDBAddOn (ADDONID,ADDONPLANID,ADDON_DISPLAY_NAME,NO_OF_DB,NO_OF_ROWS,NO_OF_USERS,NO_OF_QT,SCHEDULED_IMPORT,MULTIPLEDBOWNER,REBRANDING,BACKUP,COST,API_UNITS,NO_OF_MAIL_SCH,NO_OF_REPORTS,DBGROUP,PVTLINK,SLIDESHOW,LIVECHAT,IMPORT_FROM_EMAIL,AUDITLOG,NO_OF_ALERT_SCH,NO_OF_SNAPSHOT_SCH,MULTIPLEADMIN,ACTIVITYLOG,HOURLY_SCHEDULE,MINUTE_SCHEDULE,NO_OF_ROUSERS) values(12,33204,'Read-Only Users',0,0,0,0,0,false,false,false,0,0,0,0,false,false,false,false,false,false,0,0,false,false,false,false,1)";
						SQLQueryAPI.executeUpdate(updateIDQuery, AdapterUtil.getResourceMetaDataAdapter());
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception occured in ReadOnlyUser_Migration");
					}
					return true;
				}
			}, null);
		} catch (Exception e) {
		}
	}
}
