/*
 * Holds one-off schema and data migrations for the on-premise server. Each ZA_Mxxx method opens a
 * new transaction, runs one or more worker methods inside it, and logs start, completion or
 * failure. ZA_M135_CatchupMigration runs thirteen of these wrappers in a fixed order and then adds
 * the coldb columns and tables. Every worker method catches and logs its own exceptions, so a
 * failing step does not stop the next one. Most workers read and write metadata through
 * SQLQueryAPI, using either the default resource metadata adapter or the share-info namespace
 * adapter. The class keeps no state apart from its logger and a lazily created single instance.
 */
package com.adventnet.zoho.db.onpremise.migration;

import com.adventnet.iam.ServiceOrg;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.domain.ZRClientPortalAPI;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.syncstatus.ZAImpSyncStatusUtil;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.InitialSetup;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.TemplateAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.bi.zacustomconnector.customconnector.ZAConnConsumerCommonInfo;
import com.zoho.bi.zacustomconnector.customconnector.ZAConnConsumerConfigProvider;
import com.zoho.bi.zacustomconnector.customconnector.ZAConnConsumerPublishInfo;
import com.zoho.bi.zacustomconnector.customconnector.ZAConnConsumerUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.integ.AdapterUtil;

import java.io.File;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OPMigrationHandler5300 {
	
	private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler5300.class.getName());
	/**
	 * Created by the first getInstance call and returned by every later call. The class has no
	 * other instance fields, so the shared object carries no migration state between calls.
	 */
	private static OPMigrationHandler5300 instance = null;
	
	/**
	 * Returns the one shared handler, creating it on first use; callers go through it to reach the
	 * public migration entry points.
	 */
	public static OPMigrationHandler5300 getInstance()
	{
		if (instance == null) 
		{
			instance = new OPMigrationHandler5300();
		}
		return instance;
	}
	
	/**
	 * Runs the catch-up migrations.
	 */			
	public void ZA_M135_CatchupMigration()
	{
		// The order is fixed. Each wrapper opens its own new transaction and swallows its own
		// failure, so an error in an earlier step only logs a message and the remaining steps
		// still run. ZA_M101, ZA_M104 and ZA_M121 are public and are not part of this sequence;
		// they run only when a caller invokes them directly.
		ZA_M100_Migration(); //NO I18N
		ZA_M105_Migration(); //NO I18N
		ZA_M106_Migration(); //NO I18N
		ZA_M109_Migration(); //NO I18N
		ZA_M111_Migration(); //NO I18N
		ZA_M113_Migration(); //NO I18N
		ZA_M116_Migration(); //NO I18N
		ZA_M122_Migration(); //NO I18N
		ZA_M123_Migration(); //NO I18N
		ZA_M125_Migration(); //NO I18N
		ZA_M131_Migration(); //NO I18N
		ZA_M132_Migration(); //NO I18N
		ZA_M134_Migration(); //NO I18N
		// Runs last, after every ZA_M wrapper. Unlike those wrappers, it logs its failure at
		// SEVERE level together with the exception.
		colDBMigration();
	}
	/**
	 * Adds the columns and tables required for coldb
	 */
	private void colDBMigration() {
		try 
		{
			LOGGER.info("COLDB - Migration started"); //NO I18N
			// All six DDL statements run in order inside one new-transaction callback. The first
			// statement that throws leaves the callback, so the statements after it are not
			// executed and the outer catch logs the error. None of the statements has an IF NOT
			// EXISTS guard. Where a column or table already exists, the matching statement
			// therefore fails and the rest of the list is skipped.
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
					
					Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
					// NOT NULL combined with DEFAULT lets the column be added to a table that
					// already has rows. Existing rows receive FALSE here, and 0 for the two
					// sync-status columns added on the next line.
					SQLQueryAPI.execute("ALTER TABLE ColDBDisabledWorkspaces ADD COLUMN is_system_ws BOOLEAN NOT NULL DEFAULT FALSE",adapter);//NO I18N
					SQLQueryAPI.execute("ALTER TABLE reports.CustomerQueryTableSyncStatus ADD COLUMN partial_sync_time BIGINT NOT NULL DEFAULT 0, ADD COLUMN time_taken INTEGER NOT NULL DEFAULT 0",adapter);//NO I18N
					// The key is the table name plus the coldb instance, so the same cache table
					// name can appear once per instance. The two hash columns default to an empty
					// string rather than NULL.
					SQLQueryAPI.execute("create table reports.CustomerDataCacheTableSyncStatus (" + "CUSTOMERDB_ID bigint not null, DC_TABLE_NAME varchar(100), SOURCE_TABLE_OBJID bigint not null, COLDB_INSTANCE_ID " + "bigint not null, LAST_SYNC_START_TIME bigint not null, CREATE_TABLE_HASH TEXT not null default '', SELECT_QUERY_HASH TEXT not null default '', PRIMARY KEY " + "(DC_TABLE_NAME,COLDB_INSTANCE_ID))",adapter);//NO I18N
					// The key is DBID alone, so each workspace can have at most one row in this
					// table.
					SQLQueryAPI.execute("create table reports.Temp_Delete_ConfiguredWorkspaces (DBID bigint not null, ZUID bigint not null, ZSOID bigint not null, CLUSTER_ID bigint not null, STATUS_FLAG integer, IS_DEFAULT boolean, PRIMARY KEY (DBID))",adapter);//NO I18N
					SQLQueryAPI.execute("create table reports.CustomerDatacacheTableMetaInfo (CUSTOMERDB_ID bigint not null, DC_TABLE_NAME varchar(100), SOURCE_TABLE_OBJID bigint not null, COLDB_INSTANCE_ID bigint not null, " + "COLUMN_META_INFO text not null, PRIMARY KEY (DC_TABLE_NAME,COLDB_INSTANCE_ID))",adapter);//NO I18N
					SQLQueryAPI.execute("create table reports.SrlAudit(OBJID BIGINT constraint srlaudit_pk PRIMARY KEY, TABLE_ID BIGINT, DBID BIGINT, LASTUPDATEDTIME BIGINT," + "ENUMROWCOUNT BIGINT, COMPUTATION_PROP varchar(10))",adapter);//NO I18N
				
				
				return true;
			}, null);
			LOGGER.info("COLDB - Migration completed"); //NO I18N
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "COLDB - Migration failed", e); //NO I18N
		}
	}
	private void ZA_M100_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M100 - Migration started"); //NO I18N
			// Same pattern as the other ZA_M wrappers. The worker catches its own exceptions, so
			// this outer catch only sees a failure raised by the transaction wrapper itself. That
			// failure is logged as a bare message without the exception.
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				ZDBRemoveZDBIDFromTabularViewMig();
				return true;
			}, null);
			LOGGER.info("ZA_M100 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M100 - Migration failed"); //NO I18N
		}
	}
	
	/**
	 * Public entry point outside the catch-up sequence; its worker copies import sync status from
	 * the older per-source tables.
	 */
	public void ZA_M101_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M101 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				ZAM101ImpSyncStatusMigration();
				return true;
			}, null);
			LOGGER.info("ZA_M101 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M101 - Migration failed"); //NO I18N
		}
	}
	
	/**
	 * Public entry point outside the catch-up sequence; its worker adds a column to audit
	 * access-log tables.
	 */
	public void ZA_M104_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M104 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				ZAAuditLogsNewColAddition();
				return true;
			}, null);
			LOGGER.info("ZA_M104 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M104 - Migration failed"); //NO I18N
		}
	}
	
	private void ZA_M105_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M105 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				// Both workers run in the same transaction callback, API usage cleanup first. Each
				// one handles its own exceptions, so a failure in the cleanup does not prevent the
				// connector removal.
				APIUsageCleanupMigration();
				ZAZohoCRMV1ConnRemovalMigration();
				return true;
			}, null);
			LOGGER.info("ZA_M105 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M105 - Migration failed"); //NO I18N
		}
	}
	
	private void ZA_M106_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M106 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				ZAGADNewAPIFieldsMigration();
				return true;
			}, null);
			LOGGER.info("ZA_M106 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M106 - Migration failed"); //NO I18N
		}
	}
	
	private void ZA_M109_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M109 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				ZDBAPIUnitISUMigration();
				return true;
			}, null);
			LOGGER.info("ZA_M109 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M109 - Migration failed"); //NO I18N
		}
	}
	
	private void ZA_M111_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M111 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				ZAGraphAreaPreMig();
				return true;
			}, null);
			LOGGER.info("ZA_M111 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M111 - Migration failed"); //NO I18N
		}
	}
	
	private void ZA_M113_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M113 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				ZAShopifyPluginFreePlanAddition();
				return true;
			}, null);
			LOGGER.info("ZA_M113 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M113 - Migration failed"); //NO I18N
		}
	}
	
	private void ZA_M116_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M116 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				ConvertToDurFnMigration();
				return true;
			}, null);
			LOGGER.info("ZA_M116 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M116 - Migration failed"); //NO I18N
		}
	}
	
	/**
	 * Public entry point outside the catch-up sequence; its worker fills the org id of rebrand
	 * rows from each user's org list.
	 */
	public void ZA_M121_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M121 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				RebrandZSOIDMigration();
				return true;
			}, null);
			LOGGER.info("ZA_M121 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M121 - Migration failed"); //NO I18N
		}
	}
	
	private void ZA_M122_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M122 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				ZDBPlanMigrationCustomRole();
				return true;
			}, null);
			LOGGER.info("ZA_M122 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M122 - Migration failed"); //NO I18N
		}
	}
	
	private void ZA_M123_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M123 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				ZAServicePlusPlan();
				return true;
			}, null);
			LOGGER.info("ZA_M123 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M123 - Migration failed"); //NO I18N
		}
	}
	
	private void ZA_M125_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M125 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				ZAShopifySavedSearchModuleRemovalMigration();
				return true;
			}, null);
			LOGGER.info("ZA_M125 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M125 - Migration failed"); //NO I18N
		}
	}
	
	private void ZA_M129_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M129 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				SelFieldsToCustomConnMigration();
				return true;
			}, null);
			LOGGER.info("ZA_M129 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M129 - Migration failed"); //NO I18N
		}
	}
	
	private void ZA_M131_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M131 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				// Three independent workers share one transaction callback. Because each catches
				// its own exceptions, all three are attempted even if an earlier one fails.
				ZAImpAuthMigration();
				ZAWorkBookInfoMigration();
				ZDBSendCopyToCcMailSchMigration();
				return true;
			}, null);
			LOGGER.info("ZA_M131 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M131 - Migration failed"); //NO I18N
		}
	}
	
	private void ZA_M132_Migration()
	{
		try 
		{
			LOGGER.info("ZA_M132 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				ZASecurityControlsUniqueIDUpdate();
				return true;
			}, null);
			LOGGER.info("ZA_M132 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M132 - Migration failed"); //NO I18N
		}
	}
	
	private void ZA_M134_Migration() 
	{
		try 
		{
			LOGGER.info("ZA_M134 - Migration started"); //NO I18N
			TransactionUtil.invokeInNewTransaction(callBackData -> 
			{
				// CustomConnVersionMovement runs first and inserts connector and version rows for
				// the template org. ZACustConnPopulateVersionMig then reads version details for
				// that same org to fill connector and connection records. The conditional-format
				// cleanup runs last.
				CustomConnVersionMovement();
				ZACustConnPopulateVersionMig();
				ZRCondFormatDelMigration();
				return true;
			}, null);
			LOGGER.info("ZA_M134 - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZA_M134 - Migration failed"); //NO I18N
		}
	}
	
	//Removes ZDBID column from tabular views
	private void ZDBRemoveZDBIDFromTabularViewMig() 
	{
		try
		{
			LOGGER.info("ZDBRemoveZDBIDFromTabularViewMig - Migration started"); //NO I18N
			
			// In SQL LIKE an underscore matches any single character, so '__ZDBID' matches any
			// seven-character name ending in ZDBID, not only the literal text. The USING join
			// limits deletion to ZDBViewColumn rows whose column has such a name and display name
			// and whose view object has TYPE 1. Rows in the joined tables themselves are not
			// deleted.
			String sql = "delete  from ZDBViewColumn using  ZDBDBObject obj, ColumnDetails cd where cd.COLUMN_ID = ZDBViewColumn.COLUMNID and cd.COLUMN_NAME like '__ZDBID' and cd.DISPLAY_NAME like '__ZDBID' and obj.ID = ZDBViewColumn.VIEWID and obj.TYPE = 1";
			SQLQueryAPI.executeUpdate(sql,AdapterUtil.getResourceMetaDataAdapter()); 
			
		    LOGGER.info("ZDBRemoveZDBIDFromTabularViewMig - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZDBRemoveZDBIDFromTabularViewMig - Migration failed");//NO I18N
		    LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}
	}
	
	private void ZAM101ImpSyncStatusMigration()
	{
		try
		{
			LOGGER.info("ZAM101ImpSyncStatusMigration - Migration started"); //NO I18N
			
			LOGGER.info("addSyncNowCountUpdateSch started");
			/* Schedule Create Starts*/
			ZDBRequest dummyRequest = ZDBRequest.getDummyRequest("CommonNameSpaceUser", "commonnamespaceuser@org.example", "INITIAL_SETUP", Long.parseLong(ZDBSecurityConstants.SHAREINFONAMESPACE));
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
			
			InitialSetup.addImportSyncNowUpdateSch(dummyRequest);
			
			LOGGER.info("addSyncNowCountUpdateSch ended");
			/* Schedule Create Ends*/
			
			LOGGER.info("copyAnalyticsTableSyncDetails started");
			// Only objects with TYPE 0 are considered. Their ids become one comma-separated string
			// that is spliced into the IN clause of all four detail queries below, so every source
			// table is read for the same set of objects.
			String objIds = SQLQueryAPI.getAsCSV("SELECT ID FROM ZDBDBObject WHERE TYPE=0", 1, ',', false, adapter);
			String fetchQuery = "select OBJID, ANALYTICSCONNECTIONID, SYNCSTATUS, LASTFETCHTIME, REFERRED_OBJID from ZRAnalyticsDBSyncDetails WHERE OBJID IN (" + objIds + ")";

			// Each row holds OBJID, connection id, SYNCSTATUS, LASTFETCHTIME and REFERRED_OBJID in
			// that order. The casts below rely on those positions, on SYNCSTATUS being an Integer
			// and on the ids being Long.
			ArrayList<Object[]> analyticsImpSyncDet = SQLQueryAPI.getAsListOfArray(fetchQuery,adapter);//No i18n
			// Built once and reused by every setConfigModified call in the second pass.
			ZDBRequest req = ZDBRequest.getDummyRequest("IMPORT_REF_OBJID_MIGRATION", "dummymailId@org.example", "IMPOER_REF_OBJID_MIGRATION", -4L);
			for(int i = 0; i < analyticsImpSyncDet.size(); i++)
			{
				Object[] row = analyticsImpSyncDet.get(i);
				// Throttle: the loop pauses five seconds before rows 200, 400, 600 and so on, and
				// never before row 0. For 450 rows this gives two pauses, about ten seconds in
				// all. The later loops in this method use the same scheme.
				if(i!=0 && i%200 == 0 ) 
				{
					LOGGER.log(Level.INFO, "Sleep in ZAM101ImpSyncStatusMigration Migration for ZRAnalyticsDBSyncDetails table");//NO I18N	
					ZDBGeneralUtil.sleepFor(5000);
				}
				
				try
				{
					// LASTFETCHTIME may be NULL; it is passed through as null rather than
					// converted.
					ZAImpSyncStatusUtil.updateImpSyncStatusAndLastFetchTime((Long)row[0],(Integer)row[2],row[3] != null ? (Long)row[3] : null);
					// The referral id is copied onto the matching import properties only when the
					// source row has one. A NULL REFERRED_OBJID leaves ZDBImportProps unchanged
					// for that object.
					if(row[4] != null)
					{
						String updateQuery = "update ZDBImportProps set REFERRED_OBJID = "+(Long)row[4]+" where OBJID="+ (Long)row[0];
						SQLQueryAPI.executeUpdate(updateQuery, adapter);
					}
				}
				catch(ZDBSQLException | SQLIntegrityConstraintViolationException e)
				{
					// An integrity violation only skips the current row, whether it is thrown
					// directly or wrapped as the cause of a ZDBSQLException. Any other
					// ZDBSQLException is rethrown and leaves through the outer catch, which skips
					// the remaining rows and all later source tables.
					if(e instanceof SQLIntegrityConstraintViolationException || e.getCause() instanceof SQLIntegrityConstraintViolationException)
					{
						LOGGER.log(Level.INFO, "Error in ZAM101ImpSyncStatusMigration Migration for ZRAnalyticsDBSyncDetails table "+" :: integrity violation :: {0}",row[0]);//NO I18N	
					}
					else
					{
						throw e;
					}
				}
			}
			
			// Cache invalidation is a second pass that starts only after every status row has been
			// written, with one call per object. A failure here is logged with the object id and
			// the loop continues with the next object.
			for(int i = 0; i < analyticsImpSyncDet.size(); i++)
			{
				if(i!=0 && i%200 == 0 ) 
				{
					LOGGER.log(Level.INFO, "Sleep in ZAM101ImpSyncStatusMigration Migration for ZRAnalyticsDBSyncDetails table");//NO I18N	
					ZDBGeneralUtil.sleepFor(5000);
				}
				Object[] row = analyticsImpSyncDet.get(i);
				try
				{
					ZDBCacheAPI.setConfigModified(new Long[] {(Long)row[0]}, req);
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE, "Error in ZAM101ImpSyncStatusMigration Migration for ZRAnalyticsDBSyncDetails table "+" :: config modified ::",e);//NO I18N				
					LOGGER.log(Level.SEVERE, "Error in ZAM101ImpSyncStatusMigration Migration for ZRAnalyticsDBSyncDetails table "+" :: config objid ::",(Long)row[0]);//NO I18N
				}
			}
			LOGGER.info("copyAnalyticsTableSyncDetails ended");
			
			LOGGER.info("copyCloudDBSyncDetails started");
			// The cloud, local-file and OData sources repeat the analytics pattern. They have no
			// referral id to copy, and no config-modified pass follows them.
			fetchQuery = "select OBJID, CONNECTIONID, SYNCSTATUS, LASTFETCHTIME from ZRCloudDBSyncDetails WHERE OBJID IN (" + objIds + ")";
			
			ArrayList<Object[]> cloudDBImpSyncDet = SQLQueryAPI.getAsListOfArray(fetchQuery,adapter);//No i18n
			
			for(int i = 0; i < cloudDBImpSyncDet.size(); i++)
			{
				Object[] row = cloudDBImpSyncDet.get(i);
				if(i!=0 && i%200 == 0 ) 
				{
					LOGGER.log(Level.INFO, "Sleep in ZAM101ImpSyncStatusMigration Migration for ZRCloudDBSyncDetails table");//NO I18N	
					ZDBGeneralUtil.sleepFor(5000);
				}
				
				try
				{
					ZAImpSyncStatusUtil.updateImpSyncStatusAndLastFetchTime((Long)row[0],(Integer)row[2],row[3] != null ? (Long)row[3] : null);
				}
				catch(ZDBSQLException | SQLIntegrityConstraintViolationException e)
				{
					if(e instanceof SQLIntegrityConstraintViolationException || e.getCause() instanceof SQLIntegrityConstraintViolationException)
					{
						LOGGER.log(Level.INFO, "Error in ZAM101ImpSyncStatusMigration Migration for ZRCloudDBSyncDetails table "+" :: integrity violation :: {0}",row[0]);//NO I18N	
					}
					else
					{
						throw e;
					}
				}
			}
			LOGGER.info("copyCloudDBSyncDetails ended");
			
			LOGGER.info("copyLocalFileSyncDetails started");
			fetchQuery = "select OBJID, CONNECTIONID, SYNCSTATUS, LASTFETCHTIME from ZRLocalFileSyncDetails WHERE OBJID IN (" + objIds + ")";
			ArrayList<Object[]> localFileInpDet = SQLQueryAPI.getAsListOfArray(fetchQuery,adapter);//No i18n
			
			for(int i = 0; i < localFileInpDet.size(); i++)
			{
				Object[] row = localFileInpDet.get(i);
				if(i!=0 && i%200 == 0 ) 
				{
					LOGGER.log(Level.INFO, "Sleep in ZAM101ImpSyncStatusMigration Migration for ZRLocalFileSyncDetails table");//NO I18N	
					ZDBGeneralUtil.sleepFor(5000);
				}
				
				try
				{
					ZAImpSyncStatusUtil.updateImpSyncStatusAndLastFetchTime((Long)row[0],(Integer)row[2],row[3] != null ? (Long)row[3] : null);
				}
				catch(ZDBSQLException | SQLIntegrityConstraintViolationException e)
				{
					if(e instanceof SQLIntegrityConstraintViolationException || e.getCause() instanceof SQLIntegrityConstraintViolationException)
					{
						LOGGER.log(Level.INFO, "Error in ZAM101ImpSyncStatusMigration Migration for ZRLocalFileSyncDetails table "+" :: integrity violation :: {0}",row[0]);//NO I18N	
					}
					else
					{
						throw e;
					}
				}
			}
			LOGGER.info("copyLocalFileSyncDetails ended");
			
			LOGGER.info("copyODataSyncDetails started");
			fetchQuery = "select OBJID, CONNECTIONID, SYNCSTATUS, LASTFETCHTIME from ZRODataSyncDetails WHERE OBJID IN (" + objIds + ")";
			ArrayList<Object[]> odataImpSyncDet = SQLQueryAPI.getAsListOfArray(fetchQuery,adapter);//No i18n
			for(int i = 0; i < odataImpSyncDet.size(); i++)
			{
				Object[] row = odataImpSyncDet.get(i);
				if(i!=0 && i%200 == 0 ) 
				{
					LOGGER.log(Level.INFO, "Sleep in ZAM101ImpSyncStatusMigration Migration for ZRODataSyncDetails table");//NO I18N	
					ZDBGeneralUtil.sleepFor(5000);
				}
				
				try
				{
					
					ZAImpSyncStatusUtil.updateImpSyncStatusAndLastFetchTime((Long)row[0],(Integer)row[2],row[3] != null ? (Long)row[3] : null);
				}
				catch(ZDBSQLException | SQLIntegrityConstraintViolationException e)
				{
					if(e instanceof SQLIntegrityConstraintViolationException || e.getCause() instanceof SQLIntegrityConstraintViolationException)
					{
						LOGGER.log(Level.INFO, "Error in ZAM101ImpSyncStatusMigration Migration for ZRODataSyncDetails table "+" :: integrity violation :: {0}",row[0]);//NO I18N	
					}
					else
					{
						throw e;
					}
				}
			}
			LOGGER.info("copyODataSyncDetails ended");

			LOGGER.info("ZAM101ImpSyncStatusMigration - Migration completed"); //NO I18N
			
		} 
		catch (Exception e) 
		{
			LOGGER.info("ZAM101ImpSyncStatusMigration - Migration failed");//NO I18N
		    LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}

	}
	
	private void ZAAuditLogsNewColAddition() 
	{
		try 
		{
			LOGGER.info("ZAAuditLogsNewColAddition - Migration started"); //NO I18N
			// The PLAIN subtype id is looked up once and reused for every new column.
			Long subType = ZDBUserDefinedTypeAPI.getSubTypeIdForName("PLAIN");
			// Selects each table displayed as 'Access Logs' in workspaces created by the
			// zrintegaudit service, together with the owning org id, which is used only for
			// logging.
			String qry1 = "select zdb.ID, zd.ZSOID from ZDBDatabase zd inner join ZDBDBObject zdb on zd.ID = zdb.DBID where zd.CREATEDBYSERVICE= 'zrintegaudit' and zdb.DISPLAYNAME = 'Access Logs'";
			ArrayList<Object[]> objList = SQLQueryAPI.getAsListOfArray(qry1,AdapterUtil.getResourceMetaDataAdapter());
			for(Object [] vals : objList)
			{
				Long objId = (Long)vals[0];
				Long zsoid = (Long)vals[1];
				try {
				    // A new synthetic request is built for each table. A failure to add the
				    // 'Domain Name' column falls into the inner catch, which records the table
				    // instead of stopping the loop.
				    ZDBRequest request = ZDBRequest.getDummyRequest("AUDIT_ADDCOL_MIGRATION", "dummymailId@org.example", null, -4l);
			   		Long newColumnId = ZDBMetaDataAPI.addNewColumn(objId, "Domain Name", subType, null, request, false, true, false, false,false); //NO i18N
			   		LOGGER.log(Level.INFO, "Column created: columnId : {0}", new Object[] {newColumnId}); //NO i18N
				}
				catch(Exception e1) {	
				// Marks the table with the object property AUDIT_ADDCOL_FAILED=true, written
				// through the adapter chosen for that object id, so the failed tables stay
				// identifiable in the data. If this insert itself throws, the exception escapes to
				// the outer catch and the remaining tables are not processed.
				String sql = SQLQueryAPI.getSQLString("ZDBOBJPropsAdd", new String[][] { { "KEY","AUDIT_ADDCOL_FAILED"}, { "VALUE","true" }, { "OBJID",objId+"" } }, true); //NO i18N	
				SQLQueryAPI.executeUpdate(sql,AdapterUtil.getResourceMetaDataAdapter(objId+"")); //NO i18N
				LOGGER.log(Level.SEVERE, "Column not created for :: {0} - {1} - {2}", new Object[] {objId, zsoid, e1}); //NO I18N
				}
			}
			LOGGER.info("ZAAuditLogsNewColAddition - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZAAuditLogsNewColAddition - Migration failed");//NO I18N
		    LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}
	}

	private void ZAZohoCRMV1ConnRemovalMigration() 
	{
		try 
		{
			LOGGER.info("ZAZohoCRMV1ConnRemovalMigration - Migration started"); //NO I18N
			// One request is shared by every connector processed below.
			ZDBRequest req = ZDBRequest.getDummyRequest("ZCRM_V1_REMOVAL", "migration@org.example", null, -4l); //NO I18N
			
			HashMap<Long,Long> connDBIdVsDBID = new HashMap<>();
			String connDBIdVsDBIDQry = SQLQueryAPI.getSQLString("ZAZohoCRMV1ConnRemovalMigration");
			// Fills the map from the named query, taking column 1 as the key (connector DB info
			// id) and column 2 as the value.
			SQLQueryAPI.getAsHashmap(connDBIdVsDBIDQry,connDBIdVsDBID,1,2,false,AdapterUtil.getResourceMetaDataAdapter());
			
			LOGGER.log(Level.INFO,"ZAZohoCRMV1ConnRemovalMigration connector count {0}",connDBIdVsDBID.size()); //No I18N
			
			// Each connector is handled in its own try block, so an error on one is logged and the
			// next connector still runs. The outer catch is reached only if building the map
			// fails. For one connector the steps are: disable its system table, mark its module
			// tables config-modified, remove its connector DB info, then delete its connector user
			// info.
			connDBIdVsDBID.forEach((connDbInfoId,dbId) -> 
			{
				try 
				{
					LOGGER.log(Level.INFO,"ZAZohoCRMV1ConnRemovalMigration running for {0}",connDbInfoId); //No I18N
					String sql = SQLQueryAPI.getSQLString("ZADisableSystemTable",new Object[][]{{"CONNDBINFOID",connDbInfoId}});
					SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter(connDbInfoId+""));
					LOGGER.log(Level.SEVERE, "Disabled System table for the Connector {0}",new Object[]{connDbInfoId}); //NO I18N
					
					String objIdSQL = SQLQueryAPI.getSQLString("ZRGetTableNameListFromModInfo", new Object[][]{{"CONNDBINFOID",connDbInfoId}});
					// Errors while listing or invalidating the module tables are tolerated. They
					// are logged with the query text and the removal continues.
					try 
					{
						ArrayList<Long> objIds = SQLQueryAPI.getAsList(objIdSQL, 1, AdapterUtil.getResourceMetaDataAdapter(connDbInfoId+""));
						// The list is converted to an array because setConfigModified takes
						// Long[]; an empty list gives an empty array.
						Long[] objIdsArray = objIds.toArray(new Long[objIds.size()]);
						ZDBCacheAPI.setConfigModified(objIdsArray, req);
					}
					catch (Exception e1) 
					{
						LOGGER.log(Level.SEVERE, "{0} error occurred for {1}. Continuing migration.", new Object[] {e1.getMessage(), objIdSQL}); //NO I18N
					}
					
					String removeConnDBInfoQuery = SQLQueryAPI.getSQLString("ZDBRemoveConnDBInfo", new Object[][]{{"CONNDBINFOID",connDbInfoId}});
					SQLQueryAPI.executeUpdate(removeConnDBInfoQuery, AdapterUtil.getResourceMetaDataAdapter(connDbInfoId+""));
					LOGGER.log(Level.SEVERE, "Delete ConnectorUserInfo for the Connector {0}",new Object[]{connDbInfoId}); //NO I18N
						
					String delConnUserInfo = SQLQueryAPI.getSQLString("ZADeleteConnUserInfo", new Object[][]{{"CONNECTORDBINFOID",connDbInfoId}});
					// Unlike the other steps, this delete goes through the share-info namespace
					// adapter, not an adapter chosen by the connector id.
					SQLQueryAPI.executeUpdate(delConnUserInfo, AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
					LOGGER.log(Level.SEVERE, "Delete ConnectorUserInfo for the Connector {0}",new Object[]{connDbInfoId}); //NO I18N
					
					LOGGER.log(Level.INFO,"ZAZohoCRMV1ConnRemovalMigration completed for {0}",connDbInfoId); //No I18N
				}
				catch (Exception e) {
					LOGGER.log(Level.SEVERE, "ZAZohoCRMV1ConnRemovalMigration error for {0} {1}", new Object[] {connDbInfoId, e}); //NO I18N
				}
			});
			
			LOGGER.info("ZAZohoCRMV1ConnRemovalMigration - Migration completed"); //NO I18N
			
		}
		catch (Exception e) 
		{
			LOGGER.info("ZAZohoCRMV1ConnRemovalMigration - Migration failed");//NO I18N
		    LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}
		
	}

	private void APIUsageCleanupMigration() {

		try 
		{
			LOGGER.info("APIUsageCleanupMigration - Migration started");// No I18N
			
			// The retention period comes from za.swim.api.cleanup_period, in milliseconds. The
			// default 7776000000 equals 90 × 86,400,000, which is 90 days. A non-numeric setting
			// makes parseLong throw, and the method then only logs the failure.
			long cleanUpPeriod =  Long.parseLong(ZDBGeneralUtil.getPropFromConfiguration("za.swim.api.cleanup_period", "7776000000"));// No I18N
			// Cut-off timestamp: with the default and a current time T, usage statistics older
			// than T minus 90 days are passed to ZADeleteAPIUsageStats as TIME.
			long before = System.currentTimeMillis() - cleanUpPeriod; 
			
			String sqlQuery = SQLQueryAPI.getSQLString("ZADeleteAPIUsageStats",new Object[][]{{"TIME",before}});// No I18N			
			SQLQueryAPI.executeUpdate(sqlQuery, AdapterUtil.getResourceMetaDataAdapter());
			
			LOGGER.info("APIUsageCleanupMigration - Migration completed");// No I18N
			
		}
		catch (Exception e) 
		{
			LOGGER.info("APIUsageCleanupMigration - Migration failed");//NO I18N
		    LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}
	}
	
	private void ZAGADNewAPIFieldsMigration() 
	{
		try 
		{
			LOGGER.info("ZAGADNewAPIFieldsMigration - Migration started"); //NO I18N
			// Eleven maps, one per module identifier, map each old field name to its new API field
			// path. The keys are the stored names with their d_ and m_ prefixes, exactly as they
			// appear in ConnSelFields and ConnColDetails.
			HashMap<String, String> accModule = new HashMap<>();
			HashMap<String, String> accPerModule = new HashMap<>();
			HashMap<String, String> adGroupPerModule = new HashMap<>();
			HashMap<String, String> adGroupModule = new HashMap<>();
			HashMap<String, String> adPerModule = new HashMap<>();
			HashMap<String, String> campPerModule = new HashMap<>();
			HashMap<String, String> campaignModule = new HashMap<>();
			HashMap<String, String> finalUrlPerModule = new HashMap<>();
			HashMap<String, String> geoPerModule = new HashMap<>();
			HashMap<String, String> keywordPerModule = new HashMap<>();
			HashMap<String, String> campConvPerModule = new HashMap<>();
			accModule.put("d_AccountId", "id");
			accModule.put("d_AccountDescriptiveName", "descriptiveName");

			accPerModule.put("d_Date", "segments.date");
			accPerModule.put("d_AccountDescriptiveName", "customer.descriptive_name");
			accPerModule.put("d_AdNetworkType1", "segments.ad_network_type");
			accPerModule.put("d_Device", "segments.device");
			accPerModule.put("m_Impressions", "metrics.impressions");
			accPerModule.put("m_Interactions", "metrics.interactions");
			accPerModule.put("m_Clicks", "metrics.clicks");
			accPerModule.put("m_Conversions", "metrics.conversions");
			accPerModule.put("m_Cost", "metrics.cost_micros");
			accPerModule.put("m_Engagements", "metrics.engagements");
			accPerModule.put("m_VideoViews", "metrics.video_views");
			accPerModule.put("m_AverageCpm", "metrics.average_cpm");
			accPerModule.put("m_ConversionValue", "metrics.conversions_value");

			accPerModule.put("m_ContentBudgetLostImpressionShare", "metrics.content_budget_lost_impression_share");
			accPerModule.put("m_ContentImpressionShare", "metrics.content_impression_share");
			accPerModule.put("m_ContentRankLostImpressionShare", "metrics.content_rank_lost_impression_share");
			accPerModule.put("m_SearchBudgetLostImpressionShare", "metrics.search_budget_lost_impression_share");
			accPerModule.put("m_SearchExactMatchImpressionShare", "metrics.search_exact_match_impression_share");
			accPerModule.put("m_SearchImpressionShare", "metrics.search_impression_share");
			accPerModule.put("m_SearchRankLostImpressionShare", "metrics.search_rank_lost_impression_share");
			accPerModule.put("m_ViewThroughConversions", "metrics.view_through_conversions");

			adGroupPerModule.put("d_Date", "segments.date");
			adGroupPerModule.put("d_AdGroupId", "ad_group.id");
			adGroupPerModule.put("d_AdNetworkType1", "segments.ad_network_type");
			adGroupPerModule.put("d_Device", "segments.device");
			adGroupPerModule.put("m_Impressions", "metrics.impressions");
			adGroupPerModule.put("m_Interactions", "metrics.interactions");
			adGroupPerModule.put("m_Clicks", "metrics.clicks");
			adGroupPerModule.put("m_Conversions", "metrics.conversions");
			adGroupPerModule.put("m_Cost", "metrics.cost_micros");
			adGroupPerModule.put("m_Engagements", "metrics.engagements");
			adGroupPerModule.put("m_VideoViews", "metrics.video_views");
			adGroupPerModule.put("m_AverageCpm", "metrics.average_cpm");
			adGroupPerModule.put("m_ConversionValue", "metrics.conversions_value");

			adGroupPerModule.put("m_ContentImpressionShare", "metrics.content_impression_share");
			adGroupPerModule.put("m_ContentRankLostImpressionShare", "metrics.content_rank_lost_impression_share");
			adGroupPerModule.put("m_SearchExactMatchImpressionShare", "metrics.search_exact_match_impression_share");
			adGroupPerModule.put("m_SearchImpressionShare", "metrics.search_impression_share");
			adGroupPerModule.put("m_SearchRankLostImpressionShare", "metrics.search_rank_lost_impression_share");
			
			adGroupModule.put("d_CampaignId", "campaign.id");
			adGroupModule.put("d_AdGroupId", "ad_group.id");
			adGroupModule.put("d_AdGroupName", "ad_group.name");
			adGroupModule.put("d_AdGroupStatus", "ad_group.status");
			
			adPerModule.put("d_Date", "segments.date");
			adPerModule.put("d_Id", "ad_group_ad.ad.id");
			adPerModule.put("d_AdGroupId", "ad_group.id");
			adPerModule.put("d_Headline", "ad_group_ad.ad.text_ad.headline");
			adPerModule.put("d_HeadlinePart1", "ad_group_ad.ad.expanded_text_ad.headline_part1");
			adPerModule.put("d_HeadlinePart2", "ad_group_ad.ad.expanded_text_ad.headline_part2");
			adPerModule.put("d_LongHeadline", "ad_group_ad.ad.legacy_responsive_display_ad.long_headline");
			adPerModule.put("d_ShortHeadline", "ad_group_ad.ad.legacy_responsive_display_ad.short_headline");
			adPerModule.put("d_AdType", "ad_group_ad.ad.type");
			adPerModule.put("d_DisplayUrl", "ad_group_ad.ad.display_url");
			adPerModule.put("d_AdNetworkType1", "segments.ad_network_type");
			adPerModule.put("d_Device", "segments.device");
			adPerModule.put("d_Description", "ad_group_ad.ad.legacy_responsive_display_ad.description");
			adPerModule.put("d_CriterionId", "segments.keyword.ad_group_criterion");
			adPerModule.put("m_Impressions", "metrics.impressions");
			adPerModule.put("m_Interactions", "metrics.interactions");
			adPerModule.put("m_Clicks", "metrics.clicks");
			adPerModule.put("m_Conversions", "metrics.conversions");
			adPerModule.put("m_Cost", "metrics.cost_micros");
			adPerModule.put("m_Engagements", "metrics.engagements");
			adPerModule.put("m_VideoViews", "metrics.video_views");
			adPerModule.put("m_AverageCpm", "metrics.average_cpm");
			adPerModule.put("m_ConversionValue", "metrics.conversions_value");
			adPerModule.put("m_ViewThroughConversions", "metrics.view_through_conversions");
			
			campPerModule.put("d_Date", "segments.date");
			campPerModule.put("d_CampaignId", "campaign.id");
			campPerModule.put("d_AdNetworkType1", "segments.ad_network_type");
			campPerModule.put("d_Device", "segments.device");
			campPerModule.put("m_Impressions", "metrics.impressions");
			campPerModule.put("m_Interactions", "metrics.interactions");
			campPerModule.put("m_Clicks", "metrics.clicks");
			campPerModule.put("m_Conversions", "metrics.conversions");
			campPerModule.put("m_Cost", "metrics.cost_micros");
			campPerModule.put("m_Engagements", "metrics.engagements");
			campPerModule.put("m_VideoViews", "metrics.video_views");
			campPerModule.put("m_AverageCpm", "metrics.average_cpm");
			campPerModule.put("m_ConversionValue", "metrics.conversions_value");
			campPerModule.put("m_ContentBudgetLostImpressionShare", "metrics.content_budget_lost_impression_share");
			campPerModule.put("m_ContentImpressionShare", "metrics.content_impression_share");
			campPerModule.put("m_ContentRankLostImpressionShare", "metrics.content_rank_lost_impression_share");
			campPerModule.put("m_SearchBudgetLostImpressionShare", "metrics.search_budget_lost_impression_share");
			campPerModule.put("m_SearchExactMatchImpressionShare", "metrics.search_exact_match_impression_share");
			campPerModule.put("m_SearchImpressionShare", "metrics.search_impression_share");
			campPerModule.put("m_SearchRankLostImpressionShare", "metrics.search_rank_lost_impression_share");

			campaignModule.put("d_CampaignName", "campaign.name");
			campaignModule.put("d_AccountId", "customer.id");
			campaignModule.put("d_CampaignStatus", "campaign.status");
			campaignModule.put("d_CampaignId", "campaign.id");

			finalUrlPerModule.put("d_Date", "segments.date");
			finalUrlPerModule.put("d_AdGroupId", "ad_group.id");
			finalUrlPerModule.put("d_EffectiveFinalUrl", "ad_group_ad.ad.final_urls");
			finalUrlPerModule.put("d_AdNetworkType1", "segments.ad_network_type");
			finalUrlPerModule.put("d_Device", "segments.device");
			finalUrlPerModule.put("m_Impressions", "metrics.impressions");
			finalUrlPerModule.put("m_Interactions", "metrics.interactions");
			finalUrlPerModule.put("m_Clicks", "metrics.clicks");
			finalUrlPerModule.put("m_Conversions", "metrics.conversions");
			finalUrlPerModule.put("m_Cost", "metrics.cost_micros");
			finalUrlPerModule.put("m_Engagements", "metrics.engagements");
			finalUrlPerModule.put("m_VideoViews", "metrics.video_views");
			finalUrlPerModule.put("m_AverageCpm", "metrics.average_cpm");
			finalUrlPerModule.put("m_ValuePerConversion", "metrics.value_per_conversion");
			finalUrlPerModule.put("m_ViewThroughConversions", "metrics.view_through_conversions");
			finalUrlPerModule.put("m_AllConversions", "metrics.all_conversions");
			finalUrlPerModule.put("m_ConversionValue", "metrics.conversions_value");
			
			geoPerModule.put("d_Date", "segments.date");
			geoPerModule.put("d_AdGroupId", "ad_group.id");
			geoPerModule.put("d_CountryCriteriaId", "geographic_view.country_criterion_id");
			geoPerModule.put("d_RegionCriteriaId", "segments.geo_target_region");
			geoPerModule.put("d_Device", "segments.device");
			geoPerModule.put("d_LocationType", "geographic_view.location_type");
			geoPerModule.put("d_MetroCriteriaId", "segments.geo_target_metro");
			geoPerModule.put("d_CityCriteriaId", "segments.geo_target_city");
			geoPerModule.put("m_Impressions", "metrics.impressions");
			geoPerModule.put("m_Interactions", "metrics.interactions");
			geoPerModule.put("m_Clicks", "metrics.clicks");
			geoPerModule.put("m_Conversions", "metrics.conversions");
			geoPerModule.put("m_Cost", "metrics.cost_micros");
			geoPerModule.put("m_VideoViews", "metrics.video_views");
			geoPerModule.put("m_AverageCpm", "metrics.average_cpm");
			geoPerModule.put("m_ConversionValue", "metrics.conversions_value");
			geoPerModule.put("m_ViewThroughConversions", "metrics.view_through_conversions");
			
			keywordPerModule.put("d_Date", "segments.date");
			keywordPerModule.put("d_AdGroupId", "ad_group.id");
			keywordPerModule.put("d_Id", "ad_group_criterion.criterion_id");
			keywordPerModule.put("d_Criteria", "ad_group_criterion.keyword.text");
			keywordPerModule.put("d_AdNetworkType1", "segments.ad_network_type");
			keywordPerModule.put("d_Device", "segments.device");
			keywordPerModule.put("m_Impressions", "metrics.impressions");
			keywordPerModule.put("m_Interactions", "metrics.interactions");
			keywordPerModule.put("m_Clicks", "metrics.clicks");
			keywordPerModule.put("m_Conversions", "metrics.conversions");
			keywordPerModule.put("m_Cost", "metrics.cost_micros");
			keywordPerModule.put("m_AverageCpm", "metrics.average_cpm");
			keywordPerModule.put("m_Engagements", "metrics.engagements");
			keywordPerModule.put("m_VideoViews", "metrics.video_views");
			keywordPerModule.put("m_ConversionValue", "metrics.conversions_value");
			keywordPerModule.put("m_ViewThroughConversions", "metrics.view_through_conversions");
			keywordPerModule.put("m_SearchExactMatchImpressionShare", "metrics.search_exact_match_impression_share");
			keywordPerModule.put("m_SearchImpressionShare", "metrics.search_impression_share");
			keywordPerModule.put("m_SearchRankLostImpressionShare", "metrics.search_rank_lost_impression_share");
			keywordPerModule.put("m_SearchPredictedCtr", "ad_group_criterion.quality_info.search_predicted_ctr");
			
			campConvPerModule.put("d_Date", "segments.date");
			campConvPerModule.put("d_CampaignId", "campaign.id");
			campConvPerModule.put("d_AdNetworkType1", "segments.ad_network_type");
			campConvPerModule.put("d_ConversionCategoryName", "segments.conversion_action_category");
			campConvPerModule.put("d_ConversionTypeName", "segments.conversion_action_name");
			campConvPerModule.put("d_ExternalConversionSource", "segments.external_conversion_source");
			campConvPerModule.put("d_Device", "segments.device");
			campConvPerModule.put("m_Conversions", "metrics.conversions");
			campConvPerModule.put("m_ConversionValue", "metrics.conversions_value");
			campConvPerModule.put("m_ViewThroughConversions", "metrics.view_through_conversions");

			// Links each module identifier string to its rename map. The identifier is matched
			// against MODULEIDENTIFIER in both update statements, so a key that no module uses
			// changes nothing.
			HashMap<String, HashMap<String, String>> moduleFieldsDets = new HashMap<>();
			moduleFieldsDets.put("getAccountInfo", accModule);
			moduleFieldsDets.put("acpr", accPerModule);
			moduleFieldsDets.put("apr", adGroupPerModule);
			moduleFieldsDets.put("getAdGroupInfo", adGroupModule);
			moduleFieldsDets.put("adpr", adPerModule);
			moduleFieldsDets.put("cpr", campPerModule);
			moduleFieldsDets.put("getCampaignInfo", campaignModule);
			moduleFieldsDets.put("fur", finalUrlPerModule);
			moduleFieldsDets.put("gpr", geoPerModule);
			moduleFieldsDets.put("kpr", keywordPerModule);
			moduleFieldsDets.put("ccar", campConvPerModule);
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
			// For each module, two UPDATE statements are built with one WHEN branch per mapping.
			// For getAccountInfo the selection update reads: update ConnSelFields set FIELDNAME =
			// case when FIELDNAME='d_AccountId' then 'id' when
			// FIELDNAME='d_AccountDescriptiveName' then 'descriptiveName' else FIELDNAME end where
			// …. The branches appear in HashMap iteration order, and the ELSE branch leaves
			// unmapped fields as they were.
			for (Map.Entry<String,HashMap<String, String>> modObj : moduleFieldsDets.entrySet())
			{
				HashMap<String,String> fieldDetails = modObj.getValue();
				StringBuilder conSelFieldquery = new StringBuilder("update ConnSelFields set FIELDNAME = case ");
				StringBuilder connColQuery = new StringBuilder("update ConnColDetails set FIELDNAME = case ");
				fieldDetails.forEach((key,value)-> {
				
				   // Keys and values are placed between single quotes unchanged, so no mapping may
				   // contain a quote character.
				   conSelFieldquery.append(" when FIELDNAME='").append(key).append("' then '").append(value).append("'");
				   connColQuery.append(" when FIELDNAME = '").append(key).append("' then '").append(value).append("'");
				});
				
				// Limits the rename to selection modules of connectors with SERVICENAME 'gad' and
				// MIGRATIONSTATUS 0. MIGRATIONSTATUS is set to 1 only at the very end, so every
				// module update here still matches the connectors it needs.
				conSelFieldquery.append(" else FIELDNAME end where CONNSELMODID in (select csft.CONNSELMODID from ConnSelFields csft inner join ConnSelModules csmt on csft.CONNSELMODID = csmt.CONNSELMODID inner join ConnectorDBInfo cdbt on csmt.CONNDBINFOID= cdbt.CONNDBINFOID where csmt.MODULEIDENTIFIER='").
				append(modObj.getKey()).append("' and cdbt.SERVICENAME='gad' and cdbt.MIGRATIONSTATUS = 0)");
				
				// Column details are reached through the column's parent view and the connector
				// module info, not through selection modules, with the same service and status
				// filter.
				connColQuery.append(" else FIELDNAME end where COLUMNID in (select ccdt.COLUMNID from ConnColDetails ccdt inner join ZDBColumn zct on ccdt.COLUMNID = zct.ID inner join ConnectorModuleInfo cmit on zct.PARENTVIEWID = cmit.OBJID inner join ConnectorDBInfo cdbt on cmit.CONNDBINFOID = cdbt.CONNDBINFOID where cmit.MODULEIDENTIFIER = '").
				append(modObj.getKey()).append("' and cdbt.SERVICENAME='gad' and cdbt.MIGRATIONSTATUS = 0)");
				
				
				SQLQueryAPI.executeUpdate(conSelFieldquery.toString(), adapter);
				SQLQueryAPI.executeUpdate(connColQuery.toString(), adapter);
				
			    // Logs both generated statements for every module, on success as well.
			    LOGGER.log(Level.SEVERE, "ZAGADNewAPIFieldsMigration" + " - migration query  connselfields :: {0}  :: conncoldetails {1} ", new Object[] {conSelFieldquery.toString() ,connColQuery.toString()}); //NO I18N
			}
			
			// After the renames, four field names are deleted outright from the selections and
			// column details of unmigrated connectors of the same service.
			String deletefield = "WITH T1 AS (SELECT ConnSelFields.CONNSELMODID FROM ConnSelFields inner join  ConnSelModules on ConnSelFields.CONNSELMODID = ConnSelModules.CONNSELMODID  inner join "
					           + " ConnectorDBInfo  on ConnSelModules.CONNDBINFOID  = ConnectorDBInfo.CONNDBINFOID  where ConnectorDBInfo.SERVICENAME = 'gad' and ConnSelFields.FIELDNAME  in ('m_AveragePosition','d_AdFormat','d_AdNetworkType2','d_IsTargetingLocation') "
					           + " and ConnectorDBInfo.MIGRATIONSTATUS = 0) delete from ConnSelFields using T1 where ConnSelFields.CONNSELMODID = T1.CONNSELMODID"
					           + " and ConnSelFields.FIELDNAME in ('m_AveragePosition','d_AdFormat','d_AdNetworkType2','d_IsTargetingLocation')";
			
			String deleteConnCol = "WITH T1 AS (SELECT cct.COLUMNID from ConnColDetails cct  inner join ZDBColumn zct on cct.COLUMNID = zct.ID inner join ConnectorModuleInfo cmit on zct.PARENTVIEWID = cmit.OBJID inner join ConnectorDBInfo cdbt on cmit.CONNDBINFOID = cdbt.CONNDBINFOID where "
							+ " cct.FIELDNAME in ('m_AveragePosition','d_AdFormat','d_AdNetworkType2','d_IsTargetingLocation') and  cdbt.MIGRATIONSTATUS = 0 and cdbt.SERVICENAME = 'gad') delete from ConnColDetails using T1 where ConnColDetails.COLUMNID = T1.COLUMNID";

			// Moves the service's connectors from MIGRATIONSTATUS 0 to 1, after the renames and
			// deletes that all require status 0. Once the status is 1, the queries above no longer
			// match those connectors. If either delete throws, this update is skipped and the
			// connectors stay at 0. A rerun would then apply the renames again, but renamed values
			// such as 'id' or 'segments.date' are not WHEN keys, so they stay unchanged.
			String migStatusUpdateQuery = SQLQueryAPI.getSQLString("ZAGADUpdateConnDBMigStatus", new Object[][] { { "FROMMIGSTATUS", 0 },{ "SERVICENAME", "gad" }, { "TOMIGSTATUS", 1 }});
			SQLQueryAPI.executeUpdate(deletefield, adapter);
			SQLQueryAPI.executeUpdate(deleteConnCol, adapter);
			SQLQueryAPI.executeUpdate(migStatusUpdateQuery, adapter);
			LOGGER.info("ZAGADNewAPIFieldsMigration - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZAGADNewAPIFieldsMigration - Migration failed"); //NO I18N
			LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}
	}
	
	
	private void ZDBAPIUnitISUMigration() 
	{
			try 
			{
				LOGGER.info("ZDBAPIUnitISUMigration - Migration started"); //NO I18N
				//initial setup for api unit isu update
				
				HashMap<Long, JSONObject>  apiDetailsMap= new HashMap<Long, JSONObject>()
											{
												{
													// An anonymous HashMap subclass is filled in its
													// instance initializer. The keys are API_ID values 1
													// to 73 with no entry for 59, and each value holds
													// the display name and group to store.
													put(1L, new JSONObject().put("apiName", "Add Row").put("apiGroup", "Data"));
													put(2L, new JSONObject().put("apiName", "Update Row").put("apiGroup", "Data"));
													put(3L, new JSONObject().put("apiName", "Delete Row").put("apiGroup", "Data"));
													put(4L, new JSONObject().put("apiName", "Import Data - Append").put("apiGroup", "Bulk"));
													put(5L, new JSONObject().put("apiName", "Import Data - Truncate Add").put("apiGroup", "Bulk"));
													put(6L, new JSONObject().put("apiName", "Import Data - Update Add").put("apiGroup", "Bulk"));
													put(7L, new JSONObject().put("apiName", "Export Data").put("apiGroup", "Bulk"));
													put(8L, new JSONObject().put("apiName", "Export Data - Chart").put("apiGroup", "Bulk"));
													put(9L, new JSONObject().put("apiName", "Export Data - PDF").put("apiGroup", "Bulk"));
													put(10L, new JSONObject().put("apiName", "Export Data - Dashboard").put("apiGroup", "Bulk"));
													put(11L, new JSONObject().put("apiName", "Export Data - HTML").put("apiGroup", "Bulk"));
													put(12L, new JSONObject().put("apiName", "Copy Workspace - Without Data").put("apiGroup", "Modeling"));
													put(13L, new JSONObject().put("apiName", "Copy Workspace - With Data").put("apiGroup", "Modeling"));
													put(14L, new JSONObject().put("apiName", "Database Metadata").put("apiGroup", "Metadata"));
													put(15L, new JSONObject().put("apiName", "Get Pivot Metadata").put("apiGroup", "Metadata"));
													put(16L, new JSONObject().put("apiName", "Get View Name").put("apiGroup", "Metadata"));
													put(17L, new JSONObject().put("apiName", "Get Workspace Name").put("apiGroup", "Metadata"));
													put(18L, new JSONObject().put("apiName", "Get Info").put("apiGroup", "Metadata"));
													put(19L, new JSONObject().put("apiName", "Delete Workspace").put("apiGroup", "Modeling"));
													put(20L, new JSONObject().put("apiName", "Get View URL").put("apiGroup", "Embed"));
													put(21L, new JSONObject().put("apiName", "Get Workspace Secretkey").put("apiGroup", "Metadata"));
													put(22L, new JSONObject().put("apiName", "Copy Views").put("apiGroup", "Modeling"));
													put(23L, new JSONObject().put("apiName", "Copy Formulas").put("apiGroup", "Modeling"));
													put(24L, new JSONObject().put("apiName", "Get Workspace Shared Details").put("apiGroup", "Sharing and Collaboration"));
													put(25L, new JSONObject().put("apiName", "Add Users").put("apiGroup", "User Management"));
													put(26L, new JSONObject().put("apiName", "Remove Users").put("apiGroup", "User Management"));
													put(27L, new JSONObject().put("apiName", "Activate Users").put("apiGroup", "User Management"));
													put(28L, new JSONObject().put("apiName", "Deactivate Users").put("apiGroup", "User Management"));
													put(29L, new JSONObject().put("apiName", "Share Views").put("apiGroup", "Sharing and Collaboration"));
													put(30L, new JSONObject().put("apiName", "Remove Share").put("apiGroup", "Sharing and Collaboration"));
													put(31L, new JSONObject().put("apiName", "Add Workspace Admins").put("apiGroup", "Sharing and Collaboration"));
													put(32L, new JSONObject().put("apiName", "Remove Workspace Admins").put("apiGroup", "Sharing and Collaboration"));
													put(33L, new JSONObject().put("apiName", "Get Embed URL").put("apiGroup", "Embed"));
													put(34L, new JSONObject().put("apiName", "Add Column").put("apiGroup", "Modeling"));
													put(35L, new JSONObject().put("apiName", "Delete Column").put("apiGroup", "Modeling"));
													put(36L, new JSONObject().put("apiName", "Rename Column").put("apiGroup", "Modeling"));
													put(37L, new JSONObject().put("apiName", "Create Workspace").put("apiGroup", "Modeling"));
													put(38L, new JSONObject().put("apiName", "Rename View").put("apiGroup", "Modeling"));
													put(39L, new JSONObject().put("apiName", "Create Similar Views").put("apiGroup", "Modeling"));
													put(40L, new JSONObject().put("apiName", "Auto Analyse View").put("apiGroup", "Modeling"));
													put(41L, new JSONObject().put("apiName", "Hide Columns").put("apiGroup", "Modeling"));
													put(42L, new JSONObject().put("apiName", "Show Columns").put("apiGroup", "Modeling"));
													put(43L, new JSONObject().put("apiName", "Add Lookup").put("apiGroup", "Modeling"));
													put(44L, new JSONObject().put("apiName", "Remove Lookup").put("apiGroup", "Modeling"));
													put(45L, new JSONObject().put("apiName", "Get Dashboards").put("apiGroup", "Metadata"));
													put(46L, new JSONObject().put("apiName", "Get Workspace ID").put("apiGroup", "Metadata"));
													put(47L, new JSONObject().put("apiName", "Get View Info").put("apiGroup", "Metadata"));
													put(48L, new JSONObject().put("apiName", "Get Users").put("apiGroup", "User Management"));
													put(49L, new JSONObject().put("apiName", "Get Subscription Details").put("apiGroup", "User Management"));
													put(50L, new JSONObject().put("apiName", "Is Workspace Exist").put("apiGroup", "Metadata"));
													put(51L, new JSONObject().put("apiName", "Create Table").put("apiGroup", "Modeling"));
													put(52L, new JSONObject().put("apiName", "Delete View").put("apiGroup", "Modeling"));
													put(53L, new JSONObject().put("apiName", "Saveas View").put("apiGroup", "Modeling"));
													put(54L, new JSONObject().put("apiName", "Enable Domain Workspace").put("apiGroup", "Modeling"));
													put(55L, new JSONObject().put("apiName", "Disable Domain Workspace").put("apiGroup", "Modeling"));
													put(56L, new JSONObject().put("apiName", "Get Recent Views").put("apiGroup", "Metadata"));
													put(57L, new JSONObject().put("apiName", "Is View Exist").put("apiGroup", "Metadata"));
													put(58L, new JSONObject().put("apiName", "Is Column Exist").put("apiGroup", "Metadata"));
													put(60L, new JSONObject().put("apiName", "Get View Details").put("apiGroup", "Metadata"));
													put(61L, new JSONObject().put("apiName", "Create Group").put("apiGroup", "Sharing and Collaboration"));
													put(62L, new JSONObject().put("apiName", "Update Group").put("apiGroup", "Sharing and Collaboration"));
													put(63L, new JSONObject().put("apiName", "Delete Group").put("apiGroup", "Sharing and Collaboration"));
													put(64L, new JSONObject().put("apiName", "Get Groups").put("apiGroup", "Sharing and Collaboration"));
													put(65L, new JSONObject().put("apiName", "Add Group Members").put("apiGroup", "Sharing and Collaboration"));
													put(66L, new JSONObject().put("apiName", "Remove Group Members").put("apiGroup", "Sharing and Collaboration"));
													put(67L, new JSONObject().put("apiName", "Create Slideshow").put("apiGroup", "Embed"));
													put(68L, new JSONObject().put("apiName", "Update Slideshow").put("apiGroup", "Embed"));
													put(69L, new JSONObject().put("apiName", "Delete Slideshow").put("apiGroup", "Embed"));
													put(70L, new JSONObject().put("apiName", "Get Slideshows").put("apiGroup", "Embed"));
													put(71L, new JSONObject().put("apiName", "Get Slideshow Details").put("apiGroup", "Embed"));
													put(72L, new JSONObject().put("apiName", "Get Slideshow URL").put("apiGroup", "Embed"));
													put(73L, new JSONObject().put("apiName", "Change User Role").put("apiGroup", "User Management"));
												};
											};
									
					
				// Runs one UPDATE per id through the share-info namespace adapter; an id with no
				// matching row updates nothing. There is no per-row catch, so the first failing
				// update skips all later ids. Names are placed inside single quotes unescaped, so
				// a display name or group must not contain one.
				for(Long apiId: apiDetailsMap.keySet())
				{
					JSONObject apiDetails = apiDetailsMap.get(apiId);
					
					String sql = "Update ZDBAPIUnit set API_DISPLAYNAME='" + apiDetails.getString("apiName") + "',API_GROUP='" + apiDetails.getString("apiGroup") + "' where API_ID=" + apiId; //NO I18N
					SQLQueryAPI.executeUpdate(sql,AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
				}
	            LOGGER.info("ZDBAPIUnitISUMigration - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("ZDBAPIUnitISUMigration - Migration failed");//NO I18N
		    LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}
	}
	

	
	private void ZAGraphAreaPreMig() 
	{
		try
		{
			LOGGER.info("ZAGraphAreaPreMig - Migration started"); //NO I18N
			
			// The path is built from user.dir, a separator, /conf/ZohoDB/migration, another
			// separator and the file name. The file is therefore looked up relative to the
			// directory the JVM was started in.
			String nccFileName = System.getProperty("user.dir") + File.separator + "/conf/ZohoDB/migration" + File.separator + "ZAGraphAreaPreMig.xml";//NO I18N
			// Xml2DoConverter turns the XML file into a DataObject, whose rows are then added in
			// one call.
			DataObject nccDao = Xml2DoConverter.transform(nccFileName);
			
			EscapeUtil.escSplCharsAsHTML(nccDao.toString());
			
			// Rows are written through the persistence handle for the share-info namespace, not
			// through the default metadata adapter.
			Persistence nccPers = ZDBPersistenceUtil.getPersistence(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
			nccPers.add(nccDao);
			
			LOGGER.info("ZAGraphAreaPreMig - Migration completed"); //NO I18N
		}
		catch(Exception e)
		{
			LOGGER.info("ZAGraphAreaPreMig - Migration failed");//NO I18N
		    LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}
	}
	
	private void ZAShopifyPluginFreePlanAddition()
	{
		try 
		{
			LOGGER.info("ZAShopifyPluginFreePlanAddition - Migration started"); //NO I18N
			// Uses an explicit column list, so the statement does not depend on ZDBPlan's column
			// order; the plan id is -1001. Running the migration again attempts the same insert,
			// and any error that results is only logged.
			String sql = "insert into ZDBPlan (PLANID,PLAN_DISPLAY_NAME,NO_OF_DB,NO_OF_ROWS,NO_OF_USERS,NO_OF_QT,SCHEDULED_IMPORT,MULTIPLEDBOWNER,REBRANDING,BACKUP"
					+     ",COST,TRIALID,API_UNITS,API_FREQ_LIMITS,NO_OF_MAIL_SCH,NO_OF_REPORTS,DBGROUP,PVTLINK,SLIDESHOW,LIVECHAT,IMPORT_FROM_EMAIL,AUDITLOG,NO_OF_ALERT_SCH,NO_OF_SNAPSHOT_SCH,MULTIPLEADMIN,"
					+    	   "ACTIVITYLOG,HOURLY_SCHEDULE,MINUTE_SCHEDULE,NO_OF_CONNECTOR_APPS,NO_OF_PRIVATE_LINK,DATAPREP_IMPORT_INTEG,NO_OF_PORTALS) "  //NO I18N
					+    	   "values (-1001,'Shopify Plugin Free',1,50000,1,0,3,false,false,false,0,331007,0,50,0,100000,false,"
							+ 	  "false,false,false,false,false,0,100000,false,false,false,false,1,0,false,0)"; //NO I18N
			SQLQueryAPI.executeUpdate(sql,AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
			
			
			LOGGER.info("ZAShopifyPluginFreePlanAddition - Migration completed"); //NO I18N
		}
		catch(Exception e)
		{
			LOGGER.info("ZAShopifyPluginFreePlanAddition - Migration failed");//NO I18N
		    LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}
	}
	
	private void ConvertToDurFnMigration() 
	{
		try 
		{
			LOGGER.info("ConvertToDurFnMigration - Migration started"); //NO I18N
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
			// Creates PostgreSQL SQL functions. CREATE OR REPLACE makes each statement repeatable.
			// STRICT returns NULL for a NULL argument without evaluating the body, and IMMUTABLE
			// marks the result as depending only on the input.
			String sql = "CREATE OR REPLACE FUNCTION ZR_CONV_FMTD_DAYS_HMS_TO_DUR(VARCHAR(300)) RETURNS DECIMAL(23,6) AS "; //NO I18N
			// Sign handling: if the trimmed text contains a minus anywhere, the result is negated,
			// and every minus is removed before the cast to interval. Example: '-1 day 02:00:00'
			// becomes '1 day 02:00:00', whose epoch value is 86,400 + 7,200 = 93,600 seconds, so
			// the function returns -93600.000000.
			sql += "$$ SELECT (((CASE WHEN(position('-' in trim($1))>0) THEN -1 ELSE 1 END) * "; //NO I18N
			sql += "CAST(EXTRACT(EPOCH FROM cast(REPLACE($1,'-','') as interval)) AS "; //NO I18N
			sql += "DECIMAL(23,6)))); $$ STRICT LANGUAGE SQL IMMUTABLE; "; //NO I18N
			LOGGER.log(Level.SEVERE, "ConvertToDurFnMigration Query : {0}", sql); //NO I18N
			SQLQueryAPI.executeUpdate(sql,adapter);		
			
			// Casts the text straight to an interval with no sign handling of its own; '01:30:00'
			// gives 5400.000000 seconds.
			sql = "CREATE OR REPLACE FUNCTION ZR_CONV_HMS_TO_DUR(VARCHAR(300)) RETURNS DECIMAL(23,6) AS "; //NO I18N
			sql += "$$ SELECT (CAST(EXTRACT(EPOCH FROM cast($1 as interval)) AS "; //NO I18N
			sql += "DECIMAL(23,6))); $$ STRICT LANGUAGE SQL IMMUTABLE; "; //NO I18N
			LOGGER.log(Level.SEVERE, "ConvertToDurFnMigration Query : {0}", sql); //NO I18N
			SQLQueryAPI.executeUpdate(sql,adapter);
				  
			// Same body as ZR_CONV_FMTD_DAYS_HMS_TO_DUR apart from spacing, created under a second
			// name.
			sql = "CREATE OR REPLACE FUNCTION ZR_CONV_DAYS_HMS_TO_DUR(VARCHAR(300)) RETURNS DECIMAL(23,6) AS "; //NO I18N
			sql += "$$ SELECT (((CASE WHEN(position('-' in trim($1))>0) THEN -1 ELSE 1 END) * "; //NO I18N
			sql += "CAST(EXTRACT(EPOCH FROM cast(REPLACE($1 ,'-','') as interval)) AS "; //NO I18N
			sql += "DECIMAL(23,6)))); $$ STRICT LANGUAGE SQL IMMUTABLE; "; //NO I18N
			LOGGER.log(Level.SEVERE, "ConvertToDurFnMigration Query : {0}", sql); //NO I18N
			SQLQueryAPI.executeUpdate(sql,adapter);	
			
			LOGGER.info("ConvertToDurFnMigration - Migration completed"); //NO I18N
		}
		catch(Exception e)
		{
			LOGGER.info("ConvertToDurFnMigration - Migration failed");//NO I18N
		    LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}
	}
	
	private void  RebrandZSOIDMigration()
	{
		try
		{
			LOGGER.info("RebrandZSOIDMigration - Migration started"); //NO I18N
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
			// Reads every user id in the rebrand table. Each one is resolved to an org id
			// separately, inside its own try block.
			String query = "select USER_ZUID from ZDBRebrandInfo";
			
			ArrayList <Long> zuIdList = SQLQueryAPI.getAsList(query, 1, adapter);

			for(int i=0;i<zuIdList.size();i++)
			{
				try
				{
					Long zsoId=null;
					Long zuId = zuIdList.get(i);
					
					// Exactly one org supplies its ZSOID. More than one org is logged and the user
					// is skipped with continue. No org leaves zsoId null, which the check below
					// logs as not populated.
					List<ServiceOrg> orgList = ZDBServiceOrgAPI.getOrgList(zuId);
					if(!orgList.isEmpty()) 
					{
						if(orgList.size() != 1) 
						{
							LOGGER.log(Level.INFO,"Multiple Org in ZDBUSerList table :: {0} for ZUID :: {1}",new Object[]{orgList.size(),zuId.toString()});//NO I18N
							continue;
						}
						zsoId = orgList.get(0).getZSOID();
					}
					
					// Only a non-null org id other than -9753 is written; the Long is unboxed for
					// the comparison.
					if(zsoId != null && zsoId != -9753)
					{
						String sqlQuery = "update ZDBRebrandInfo set ZSOID="+zsoId+" where USER_ZUID="+zuId;
						SQLQueryAPI.executeUpdate(sqlQuery, adapter);
						LOGGER.log(Level.INFO, "ZSOID {0} has been populated in ZDBRebrandInfo table for user ZUID {1}",new Object[] {zsoId.toString(),zuId.toString()});//NO I18N
						// Pauses only after a successful update whose index is a multiple of 200,
						// starting with index 0. For 401 users that can mean 300 ms pauses at
						// indexes 0, 200 and 400.
						if(i%200 == 0)
						{
							Thread.sleep(300);
						}
					}
					else
					{
						LOGGER.log(Level.INFO, "Unable to populate ZSOID {0} in ZDBRebrandInfo table for user ZUID {1}",new Object[] {zsoId,zuId.toString()});//NO I18N
					}
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE, "Exception while updating zsoId in ZDBRebrand table :: ", e);//NO I18N
				}
			}
			
			LOGGER.info("RebrandZSOIDMigration - Migration completed"); //NO I18N
			
		}
		catch(Exception e)
		{
			LOGGER.info("RebrandZSOIDMigration - Migration failed"); //NO I18N
			LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}
	}
	
	private void ZDBPlanMigrationCustomRole() 
	{
		try
		{
			LOGGER.info("ZDBPlanMigrationCustomRole - Migration started"); //NO I18N
			// Enables CUSTOMROLES for a fixed list of plan ids in ZDBPlan, through the share-info
			// namespace adapter. The != true condition leaves rows that are already enabled alone,
			// so the logged count covers only rows that changed.
			String sql = "UPDATE ZDBPlan set CUSTOMROLES = true where PLANID  IN (11704, 11705, 7205, 11701, 3317, 3329, 33107, 3336, 3350, 11722, 11751, 11732, 33103, 33111, 33114)"
						 +" and CUSTOMROLES != true";
			int execute = SQLQueryAPI.executeUpdate(sql,
					AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
			LOGGER.log(Level.INFO,"ZDBPlan Migration completed:: Rows updated {0}", execute);
			
			// User plans with the same ids are updated through the default adapter and also get
			// LASTCONFIGMODTIME. The current time is taken once, when the string is built, so
			// every matched row gets the same timestamp.
			sql = "UPDATE ZDBUserPlan set CUSTOMROLES = true, LASTCONFIGMODTIME = " + System.currentTimeMillis()
						+" where PLANID  IN (11704, 11705, 7205, 11701, 3317, 3329, 33107, 3336, 3350, 11722, 11751, 11732, 33103, 33111, 33114)"
						 +" and CUSTOMROLES != true";
			// Both updates share one try block, so if the first throws, this one is not run.
			execute = SQLQueryAPI.executeUpdate(sql, AdapterUtil.getResourceMetaDataAdapter());
			LOGGER.log(Level.INFO,"ZDBUserPlan Migration completed:: Rows updated {0}", execute);
			LOGGER.info("ZDBPlanMigrationCustomRole - Migration completed"); //NO I18N
		}
		catch(Exception e)
		{
			LOGGER.info("ZDBPlanMigrationCustomRole - Migration failed"); //NO I18N
			LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}
	}
	
	private void ZAServicePlusPlan()
	{
		try
		{
			LOGGER.info("ZAServicePlusPlan - Migration started"); //NO I18N
			// Positional insert without a column list. The values must match ZDBPlan's column
			// count and order exactly.
			String sql = "insert into ZDBPlan values (33112,'Service Plus',100000,5000000,0,100000,100000,true,true,true,"
						+ "0,33310,50000,50,40,100000,true,true,true,false,"
						+ "true,true,40,100000,true,true,true,true,"
						+ "0,100000,100000,true,0,25,true)"; //NO I18N
			SQLQueryAPI.executeUpdate(sql,AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
			// The two add-on rows are also positional. The user add-on refers to plan 33112, and
			// the trial add-on holds 33310 in the same position, the value placed twelfth in the
			// plan row above.
			String usrAddonQry = "insert into ZDBAddOn values (1,33225,'AddOn_1ServicePlusUser',0,0,1,0,0,false,false,"
					+ " false,0,0,0,"
					+ "33112,0,false,false,false,false,"
					+ " false,false,0,0,false,false,"
					+ " false,false,0,0,0,0,false)"; //NO I18N
			SQLQueryAPI.executeUpdate(usrAddonQry,AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
			String usrTrialAddonQry = "insert into ZDBAddOn values (1,33406,'AddOn_1ServicePlusTrialUser',0,0,1,0,0,false,false,"
					+ " false,0,0,0,"
					+ "33310,0,false,false,false,false,"
					+ " false,false,0,0,false,false,"
					+ " false,false,0,0,0,0,false)"; //NO I18N
			// The three inserts share one try block, so a failure in any of them skips the inserts
			// after it.
			SQLQueryAPI.executeUpdate(usrTrialAddonQry,AdapterUtil.getResourceMetaDataAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
			
			LOGGER.info("ZAServicePlusPlan - Migration completed"); //NO I18N
		}
		catch(Exception e)
		{
			LOGGER.info("ZAServicePlusPlan - Migration failed"); //NO I18N
			LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N

		}
	}
	
	
	private void ZAShopifySavedSearchModuleRemovalMigration()
	{
		try
		{
			LOGGER.info("ZAShopifySavedSearchModuleRemovalMigration - Migration started"); //NO I18N
			// Selects the module info objects for the module identifier and service name given in
			// the query.
			String sql = "select cmi.OBJID "+
											"from ConnectorModuleInfo cmi inner join ConnectorDBInfo ci on ci.CONNDBINFOID=cmi.CONNDBINFOID "+
											"where cmi.MODULEIDENTIFIER='Customer Saved Searches' and ci.SERVICENAME='shopify'";
			ArrayList<Long> objIds = SQLQueryAPI.getAsList(sql,1,AdapterUtil.getResourceMetaDataAdapter());
			// When such modules exist, their tables are first updated by
			// ZAUpdateSystemTablePropForObjIds, and only then are the module info rows deleted.
			// The second lookup repeats the same join to get the CONNMODINFOID keys that the
			// delete template takes.
			if(!objIds.isEmpty()) {
				sql = SQLQueryAPI.getSQLString("ZAUpdateSystemTablePropForObjIds",new Object[][]{{"OBJID",objIds}});
				// This statement and the later write statements use an adapter created with
				// TransactionOption.EXISTING_OR_CREATE_TXN, while the lookups use the default
				// adapter.
				SQLQueryAPI.executeUpdate(sql,AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
				// A two-second pause follows each write step.
				ZDBGeneralUtil.sleepFor(2000);
				
				sql = "select cmi.CONNMODINFOID "+
						"from ConnectorModuleInfo cmi inner join ConnectorDBInfo ci on ci.CONNDBINFOID=cmi.CONNDBINFOID "+
						"where cmi.MODULEIDENTIFIER='Customer Saved Searches' and ci.SERVICENAME='shopify'";
				ArrayList<Long> connModInfoIds = SQLQueryAPI.getAsList(sql,1,AdapterUtil.getResourceMetaDataAdapter());
				sql = SQLQueryAPI.getSQLString("ZADeleteFromConnModInfo",new Object[][]{{"CONNMODINFOID",connModInfoIds}});
				SQLQueryAPI.executeUpdate(sql,AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
				ZDBGeneralUtil.sleepFor(2000);
			}
			
			// Selection rows are cleaned separately; this lookup runs even when no module info
			// rows were found above.
			sql = "select cs.CONNSELMODID "+ 
				  "from ConnSelModules cs inner join ConnectorDBInfo ci on ci.CONNDBINFOID=cs.CONNDBINFOID "+
				  "where cs.MODULEIDENTIFIER='Customer Saved Searches' and ci.SERVICENAME='shopify'";
			ArrayList<Long> connSelModIds = SQLQueryAPI.getAsList(sql,1,AdapterUtil.getResourceMetaDataAdapter());
			if(!connSelModIds.isEmpty()) {
				sql = SQLQueryAPI.getSQLString("ZADeleteFromConnSelModules",new Object[][]{{"CONNSELMODID",connSelModIds}});
				SQLQueryAPI.executeUpdate(sql,AdapterUtil.getResourceMetaDataAdapter(TransactionOption.EXISTING_OR_CREATE_TXN));
				ZDBGeneralUtil.sleepFor(2000);
			}
				
			LOGGER.info("ZAShopifySavedSearchModuleRemovalMigration - Migration completed"); //NO I18N
		}
		catch(Exception e)
		{
			LOGGER.info("ZAShopifySavedSearchModuleRemovalMigration - Migration failed"); //NO I18N
			LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}
	}
	
	private void SelFieldsToCustomConnMigration()
	{
		try
		{
			LOGGER.info("SelFieldsToCustomConnMigration - Migration started"); //NO I18N
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
			ZDBRequest req = ZDBRequest.getDummyRequest("SelFieldsToCustomConnMigration", "dummymailId@org.example", null, -4l); //NO I18N
			
			// The publish id comes from configuration. When the setting is absent, the default
			// empty string makes parseLong throw NumberFormatException, and the whole migration is
			// only logged as failed.
			Long migrationPublishId = Long.parseLong(ZDBGeneralUtil.getPropFromConfiguration("conn.instagram.migration.publishid", "")); // NO I18N
			String sql = SQLQueryAPI.getSQLString("GetModDetsForCustomConnMigration",  new Object[][] // No I18N
		    {
		        { "PUBLISHID", migrationPublishId },
		    });
			// Each row gives the selected-module id at index 0 and the module name at index 1.
			ArrayList<Object[]> modDetsForMig = SQLQueryAPI.getAsListOfArray(sql, adapter);
			// Called before the consumer config is fetched; only the config lookup's result is
			// kept.
			ZAConnConsumerCommonInfo.getInstance(req, migrationPublishId);
			// Maps each module name to its config JSON. If a module name is missing from this map,
			// get returns null and the getJSONArray call throws, which ends the migration through
			// the outer catch.
			HashMap<String,JSONObject> modDets = ZAConnConsumerConfigProvider.getConsumerConfigForService(migrationPublishId).getModVsModConfig();
			// Rows are processed 50 at a time. For 120 rows the sublists cover indexes 0-49, 50-99
			// and 100-119, and each sublist produces one insert statement.
			int batchSize = 50;
			for (int i = 0; i< modDetsForMig.size(); i+=batchSize)
			{
				ArrayList<Object[]> subList = new ArrayList<Object[]>(modDetsForMig.subList(i, Math.min(i+batchSize, modDetsForMig.size())));
				ArrayList<Object[]> updatedSelFieldInfoDets = new ArrayList<>();
				for (Object[] selMod : subList)
				{
					String selModule = (String) selMod[1];
					JSONArray fieldsList = modDets.get(selModule).getJSONArray("fieldsConfig");//No i18n
					for (Object field : fieldsList) 
					{
						JSONObject fieldObj = (JSONObject) field;
						// Only fields whose isMandatory flag is true get a selection row. Each
						// such row receives a fresh id from the
						// CustomConnectorSelFields.CONNSELFIELDID sequence, paired with the
						// selected-module id and the field's uniqueName.
						if(fieldObj.has("isMandatory") && fieldObj.getBoolean("isMandatory")) {//No i18n
							long connSelFieldId = ZDBMetaDataUtil.getNextSeqGenValue("CustomConnectorSelFields.CONNSELFIELDID");
							Object[] updatedSelField = new Object[] {connSelFieldId, selMod[0], fieldObj.getString("uniqueName")};//No i18n
							updatedSelFieldInfoDets.add(updatedSelField);
						}
					}
				}
				// All rows of the batch go into one ZAInsConnFields statement as COLINFO.
				String insertQuery = SQLQueryAPI.getSQLString("ZAInsConnFields", new Object[][]{{"COLINFO", updatedSelFieldInfoDets}});
				SQLQueryAPI.executeUpdate(insertQuery, adapter);
			}
			LOGGER.info("SelFieldsToCustomConnMigration - Migration completed"); //NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.info("SelFieldsToCustomConnMigration - Migration failed"); //NO I18N
			LOGGER.log(Level.SEVERE,"Stack Trace : ",e); //NO I18N
		}
	}
	
	private void ZDBSendCopyToCcMailSchMigration()
	{
		try
		{
			LOGGER.info("ZDBSendCopyToCcMailSchMigration - Migration started"); //NO I18N
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();

			// Properties Name
			String ZUID = "ZUID";// No I18N
			// These strings double as map keys. ZUID, ZAID, DBID and EMAILCRITERIA are set from
			// ZDBMailSchedule columns. SENDCOPY, MAILCOPYZUID, APPLYDEFAULTUF and
			// APPLYSHARECRITERIA must equal the PROPNAME values copied from ZDBScheduleEmailOpts
			// exactly, or their lookups miss.
			String ZAID = "ZAID";// No I18N
			String DBID = "DBID";// No I18N
			String EMAILCRITERIA = "EMAILCRITERIA";// No I18N
			String SENDCOPY = "SENDCOPY";// No I18N
			String MAILCOPYZUID = "MAILCOPYZUID";// No I18N
			String APPLYDEFAULTUF = "APPLYDEFAULTUF";// No I18N
			String APPLYSHARECRITERIA = "APPLYSHARECRITERIA";// No I18N

			// Variables
			Map<Long, Map<String, Object>> map = new HashMap<Long, Map<String, Object>>();
			// Collects the instances that received a CC row; only their old options are deleted at
			// the end.
			List<Long> completedInstanceIds = new ArrayList<>();
			// -1 means no instance has been read yet. The error handlers check it before looking
			// up DBID for the log.
			Long instId = -1L;
			try
			{
				List<Object[]> mailSchList = SQLQueryAPI.getAsListOfArray("select INSTANCE_ID, ZUID, ZAID, EMAILCRITERIA, DBID from ZDBMailSchedule",adapter);//No i18n
				// LIKE without wildcards compares the four property names exactly.
				List<Object[]> emailOptsList = SQLQueryAPI.getAsListOfArray("select INSTANCE_ID, PROPNAME, PROPVAL from ZDBScheduleEmailOpts where PROPNAME like 'SENDCOPY' OR PROPNAME like 'MAILCOPYZUID' OR PROPNAME like 'APPLYDEFAULTUF' OR PROPNAME like 'APPLYSHARECRITERIA'",adapter);//No i18n

				// Each schedule row starts a property map keyed by its instance id; a repeated
				// INSTANCE_ID would replace the earlier map.
				for (Object[] obj : mailSchList)
				{
					instId = (Long) obj[0];
					Map<String, Object> propertyMap = new HashMap<String, Object>();
					propertyMap.put(ZUID, obj[1]);
					propertyMap.put(ZAID, obj[2]);
					propertyMap.put(EMAILCRITERIA, obj[3]);
					propertyMap.put(DBID, obj[4]);
					map.put(instId, propertyMap);
				}

				// Option rows are merged into the schedule's map under their property name. An
				// option for an instance that is missing from ZDBMailSchedule is logged and
				// dropped.
				for (Object[] opts : emailOptsList)
				{
					instId = (Long) opts[0];
					if (map.get(instId) == null)
					{		
						LOGGER.log(Level.SEVERE, "InstanceID : {0} is not present in ZDBMailSchedule table", instId); // No I18N
						continue;
					}
					String propName = (String) opts[1];
					String propVal = (String) opts[2];
					map.get(instId).put(propName, propVal);
				}

				for(Map.Entry<Long, Map<String, Object>> entry : map.entrySet())
				{
					try
					{
						instId = entry.getKey();
						Map<String, Object> propertyMap = entry.getValue();
						String zaId = (String)propertyMap.get(ZAID);
						// Only schedules whose SENDCOPY option is the text 'true', in any letter
						// case, are migrated; all others are left as they are.
						if ("true".equalsIgnoreCase((String)propertyMap.get(SENDCOPY)))
						{
							Long zuId = (Long)propertyMap.get(ZUID);

							// MAILCOPYZUID, stored as text, overrides the schedule owner's ZUID
							// when present.
							if (propertyMap.get(MAILCOPYZUID) != null)
							{
								zuId = Long.valueOf((String)propertyMap.get(MAILCOPYZUID));
							}
							String emailId = "";
							// A ZAID that is set and not '-1' first tries the client portal lookup
							// for that ZAID. A null or empty result, or an exception from that
							// lookup, falls back to ZDBZIDUtil.getEmailIdFromZUID. Without a
							// usable ZAID, the fallback is used directly.
							if (zaId != null && !zaId.equals("-1"))
							{
								try
								{
									emailId = ZRClientPortalAPI.getEmailIdFromZUID(zuId, zaId);

									LOGGER.log(Level.SEVERE, " fetch Email Id for domain : {0} in ZDBSendCopyToCcMailSchMigration for DBID: {1}  Inst_ID: {2} EmailId : {3} ", new Object[] { zaId, map.get(instId).get(DBID), instId, emailId });
									if (emailId == null || "".equals(emailId))
									{
										emailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
										LOGGER.log(Level.SEVERE, " if case - fetch Email Id for domain : {0} in ZDBSendCopyToCcMailSchMigration for DBID: {1}  Inst_ID: {2} EmailId : {3} ", new Object[] { zaId, map.get(instId).get(DBID), instId, emailId });
									}
								}
								catch (Exception e)
								{
									if (ZDBZIDUtil.getEmailIdFromZUID(zuId) != null)
									{
										emailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
										LOGGER.log(Level.SEVERE, " in catch - fetch Email Id for domain : {0} in ZDBSendCopyToCcMailSchMigration for DBID: {1}  Inst_ID: {2} EmailId : {3} ", new Object[] { zaId, map.get(instId).get(DBID), instId, emailId });
									}
								}
							}
							else
							{
								emailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
							}

							if (emailId != null && !"".equals(emailId))
							{
								// Type is 1 when the schedule has an email criteria, or when
								// APPLYDEFAULTUF or APPLYSHARECRITERIA is exactly 'true';
								// otherwise it is 0. This check is case-sensitive, unlike the
								// SENDCOPY check. For example, SENDCOPY 'TRUE' with no criteria
								// and APPLYDEFAULTUF 'true' inserts a row with type 1.
								int type = 0;
								if (propertyMap.get(EMAILCRITERIA) != null || "true".equals(propertyMap.get(APPLYDEFAULTUF)) || "true".equals(propertyMap.get(APPLYSHARECRITERIA)))
								{
									type = 1;
								}
								String insertQuery = SQLQueryAPI.getSQLString("ZAM131_SendCopyToCc_InsertQry", new Object[][] { { "INSTANCE_ID", instId }, { "EMAILID", emailId }, { "TYPE", type } }, true);
								SQLQueryAPI.executeUpdate(insertQuery, adapter);
								// Recorded only after the insert succeeds, so a schedule whose
								// insert failed keeps its SENDCOPY and MAILCOPYZUID options.
								completedInstanceIds.add(instId);

								LOGGER.log(Level.SEVERE, "Values entered in ZDBSendCopyToCcMailSchMigration for DBID: {0}  Inst_ID: {1} EmailId : {2} Type: {3} ", new Object[] { map.get(instId).get(DBID), instId, emailId, type });
							} 
							else 
							{
								LOGGER.log(Level.SEVERE, "Email Id is not proper in ZDBSendCopyToCcMailSchMigration for DBID: {0}  Inst_ID: {1} EmailId : {2} ", new Object[] { map.get(instId).get(DBID), instId, emailId });
							}
						}
					}
					catch (Exception e)
					{
						if (instId != -1L) 
						{
							LOGGER.log(Level.SEVERE, "For loop catch - Error in ZDBSendCopyToCcMailSchMigration for DBID: {0}  Inst_ID: {1} ", new Object[] { map.get(instId).get(DBID), instId});
						}
						LOGGER.log(Level.SEVERE,"Stack Trace : ",e); // NO I18N
					}
				}
			}
			catch (Exception e)
			{
				if (instId != -1L)
				{
					LOGGER.log(Level.SEVERE, "Method catch - Error in ZDBSendCopyToCcMailSchMigration for DBID: {0}  Inst_ID: {1} ", new Object[] { map.get(instId).get(DBID), instId});
				}
				LOGGER.log(Level.SEVERE,"Stack Trace : ",e); // NO I18N
				// Errors outside the per-schedule loop, such as a failure to read the two source
				// tables, are rethrown. The delete step is then skipped and the outer catch logs
				// the failure.
				throw e;
			}

			try
			{
				// Builds the id list by hand: completed ids 11, 12 and 15 give '11,12,15', which
				// String.format places inside the IN clause.
				if (!completedInstanceIds.isEmpty())
				{
					StringBuilder strBuilder = new StringBuilder();
					for(int i = 0; i<completedInstanceIds.size(); i++)
					{
						Long completedInstanceId = completedInstanceIds.get(i);
						if (i > 0)
						{
							strBuilder.append(",");
						}
						strBuilder.append(completedInstanceId);
					}

					// Only the two options used by this migration are removed; APPLYDEFAULTUF and
					// APPLYSHARECRITERIA remain.
					String deleteQry = "delete from ZDBScheduleEmailOpts where (PROPNAME like 'SENDCOPY' OR PROPNAME like 'MAILCOPYZUID') and INSTANCE_ID in (%s)"; // No I18N
					deleteQry = String.format(deleteQry, strBuilder);
					SQLQueryAPI.executeUpdate(deleteQry, adapter);
				}
				else
				{
					LOGGER.severe("No Instance ids in ZDBSendCopyToCcMailSchMigration."); // NO I18N
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE,"Error in ZDBSendCopyToCcMailSchMigration while deleting entries"); // No I18N
				throw e;
			}

			LOGGER.info("ZDBSendCopyToCcMailSchMigration - Migration completed"); //NO I18N
		}
		catch (Exception e)
		{
			LOGGER.info("ZDBSendCopyToCcMailSchMigration - Migration failed"); //NO I18N
			LOGGER.log(Level.SEVERE, "Stack Trace : ", e); // NO I18N
		}
	}
	
	private void ZAWorkBookInfoMigration()
	{
		try
		{
			LOGGER.info("ZAWorkBookInfoMigration - Migration started"); //NO I18N
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
			
			LOGGER.log(Level.SEVERE, "Migrating from ZDBImportProps to ZAImportSyncDetails started");
			// Each import object linked to a workbook is handled once; objects without a workbook
			// are not migrated here.
			String existTblMetaQuery = "select DISTINCT OBJID from ZDBImportProps where WORKBOOKID IS NOT NULL;";
			ArrayList<Long> objIds = SQLQueryAPI.getAsList(existTblMetaQuery, 1, adapter);

			for(int i = 0; i < objIds.size(); i++)
			{
				Long objId = objIds.get(i);
				try {
					// An object with no last import report gets no status row.
					Object[] impAuditDet = ZDBImportSchedule.getLastImportReport(objId);
					if (impAuditDet != null)
					{
						// Report fields are read by position: 4 total rows, 5 successful rows, 6
						// rows imported with errors and 7 failed rows. Index 8 is checked for null
						// or empty, and index 1 is passed as a Long to addImpSyncStatus.
						long successRows = Long.parseLong(impAuditDet[5].toString());
						long totRows = Long.parseLong(impAuditDet[4].toString());
						long importedWithError = Long.parseLong(impAuditDet[6].toString());
						long importfailed = Long.parseLong(impAuditDet[7].toString());				
						// All four counts equal to -1 is treated as no change.
						boolean noChange = successRows == -1L && totRows == -1 && importedWithError == -1L && importfailed == -1L;
						
						int status;
						// Status is 5 when every row succeeded and index 8 is null or empty, or
						// when there was no change. It is 6 for partial success or any error or
						// failure count, and 2 otherwise. Examples: 100 of 100 with index 8 empty
						// gives 5, 40 of 100 gives 6, and -1 successful of 100 with zero error and
						// failure counts gives 2.
						if((successRows == totRows && (impAuditDet[8] == null || impAuditDet[8].equals(""))) || noChange)
						{
							status = 5;
						}
						else if((successRows>=0 && successRows<totRows)|| importedWithError > 0 || importfailed > 0)
						{
							status = 6;
						}
						else
						{
							status = 2;
						}
						ZAImpSyncStatusUtil.addImpSyncStatus(objId, status,(Long) impAuditDet[1]);
					}
					
					// The pause comes after the row is handled and lasts two seconds. An exception
					// earlier in the try skips the pause for that index.
					if(i!=0 && i%200 == 0 ) 
					{
						LOGGER.log(Level.INFO, "Sleep in Migration for ZAImportSyncDetails table");
						ZDBGeneralUtil.sleepFor(2000);
					}
				}catch (Exception e)
				{
					LOGGER.log(Level.SEVERE, "Error in migrating ZAImportSyncDetails for OBJID :: {0}", objId);
					LOGGER.log(Level.SEVERE,"Stack Trace : ",e); // NO I18N
				}
			}
			LOGGER.log(Level.SEVERE, "Migrating from ZDBImportProps to ZAImportSyncDetails ended");

			LOGGER.log(Level.SEVERE, "Migrating SCHWARNMAILCOUNT started");
			// DISTINCT applies to the pair, so a workbook whose import rows hold two different
			// counts appears twice, and the update that runs last wins.
			existTblMetaQuery = "select DISTINCT WORKBOOKID, SCHFAILUREWARNMAILCOUNT from ZDBImportProps where WORKBOOKID IS NOT NULL";
			ArrayList<Object[]> existTblMetaDet = SQLQueryAPI.getAsListOfArray(existTblMetaQuery, adapter);

			for(int i=0;i<existTblMetaDet.size();i++)
			{
				Object[] row = existTblMetaDet.get(i);
				Long workBookId = (Long)row[0];
				try
				{
					// The count is unboxed inside the try. A null SCHFAILUREWARNMAILCOUNT therefore
					// skips only that workbook.
					int schWarnMailCount = (int)row[1];
					String sql = "update ZDBWorkBookInfo set SCHFAILUREWARNMAILCOUNT="+schWarnMailCount+" where WORKBOOKID="+workBookId;
					SQLQueryAPI.executeUpdate(sql, adapter);
					if(i!=0 && i%200 == 0 ) 
					{
						LOGGER.info("Sleep in ZAWorkBookInfoMigration Migration for ZDBWorkBookInfo table");
						ZDBGeneralUtil.sleepFor(2000);
					}
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE, "Error in ZAWorkBookInfoMigration for WORKBOOKID :: {0}",workBookId);
					LOGGER.log(Level.SEVERE,"Stack Trace : ",e); // NO I18N
				}
			}
			LOGGER.log(Level.SEVERE, "Migrating SCHWARNMAILCOUNT ended");
			LOGGER.info("ZAWorkBookInfoMigration - Migration completed"); //NO I18N
		}
		catch(Exception e)
		{
			LOGGER.info("ZAWorkBookInfoMigration - Migration failed"); //NO I18N
			LOGGER.log(Level.SEVERE,"Stack Trace : ",e); // NO I18N
		}
	}
	
	private void ZAImpAuthMigration()
	{
		try
		{
			LOGGER.info("ZAImpAuthMigration - Migration started"); //NO I18N
			LOGGER.info("Storing Auth Details started");
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
			
			// Picks imports whose file location is FTP, or WEB with authentication type 1 or 4,
			// together with their MSACCESSDBID, WORKBOOKID and org id.
			String existTblMetaQuery = "select OBJID, MSACCESSDBID, WORKBOOKID, ZSOID from ZDBImportProps inner join ZDBDBObject on ZDBImportProps.OBJID=ZDBDBObject.ID inner join ZDBDatabase on ZDBDBObject.DBID=ZDBDatabase.ID where FILELOCATION = 'FTP' OR (FILELOCATION = 'WEB' AND AUTHENTICATIONTYPE IN (1,4))";
			ArrayList<Object[]> existTblMetaDet = SQLQueryAPI.getAsListOfArray(existTblMetaQuery, adapter);

			// A set, so a schedule instance reached from several imports appears only once in the
			// delete list.
			HashSet<Object> instanceDetToDelete = new HashSet<Object>();
			for (int i = 0; i< existTblMetaDet.size(); i++)
			{
				Object[] table = existTblMetaDet.get(i);
				Long objId = (Long)table[0];
				
				try
				{	
					Object instanceId;
					// The schedule lookup prefers MSACCESSDBID, then WORKBOOKID, then the object's
					// own schedule; the first non-null column decides which is used.
					if(table[1] != null)
					{
						instanceId= ZDBImportSchedule.getScheduleID((Long) table[1],"MSACCESSDBID");
					}
					else if(table[2] != null) 
					{
						instanceId= ZDBImportSchedule.getScheduleID((Long) table[2],"WORKBOOKID");
					}
					else
					{
						instanceId=ZDBImportSchedule.isScheduled(objId);
					}
					if(instanceId != null) 
					{
						// Credentials at index 0 and 1 are encrypted with EARUtil and stored as
						// the username and password for the object. The instance is queued for
						// deletion only after that insert succeeds.
						Object[] credentials = ZDBImportSchedule.getCredentials((Long) instanceId);
						if(credentials != null) 
						{
							String sql = SQLQueryAPI.getSQLString("ZAInsertImpAuthDetails", new Object[][]{{"OBJID",objId},{"ENCRYPTED_USERNAME",EARUtil.encrypt(credentials[0].toString())},{"ENCRYPTED_PASSWORD",EARUtil.encrypt(credentials[1].toString())}}, true);
							SQLQueryAPI.executeUpdate(sql, adapter);
							instanceDetToDelete.add(instanceId);
						}
					}
					
					if(i!=0 && i%200 == 0 ) 
					{
						LOGGER.log(Level.INFO, "Sleep in ZAImpAuthMigration Migration for ZAImpAuthDetails table");
						ZDBGeneralUtil.sleepFor(2000);
					}
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE, "Error in ZAImpAuthMigration for OBJID :: {0}",objId);
					LOGGER.log(Level.SEVERE,"Stack Trace : ",e); // NO I18N
				}
			}
			
			LOGGER.log(Level.SEVERE, "Storing Auth Details ended");

			LOGGER.log(Level.SEVERE, "Deletion of Auth Details started");
			try
			{
				// Runs only after every import has been copied, and only for instances whose
				// credentials were inserted, so an instance whose copy failed keeps its original
				// task inputs. A failure of this delete is logged and does not fail the migration.
				if(instanceDetToDelete.size() > 0)
				{
					String sql = "Delete from ZR_Default_Task_Input where INSTANCE_ID in(" + StringUtils.join(instanceDetToDelete, ",") +   ") and VARIABLE_NAME in('ENCRYPTED_USERNAME','ENCRYPTED_PASSWORD')";
					SQLQueryAPI.executeUpdate(sql, adapter);
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Error in deletion for instance ids :: ",instanceDetToDelete);
				LOGGER.log(Level.SEVERE,"Stack Trace : ",e); // NO I18N
			}
			LOGGER.info("Deletion of Auth Details ended");

			LOGGER.info("ZAImpAuthMigration - Migration completed"); //NO I18N
		}
		catch(Exception e)
		{
			LOGGER.info("ZAImpAuthMigration - Migration failed"); //NO I18N
			LOGGER.log(Level.SEVERE,"Stack Trace : ",e); // NO I18N
		}
	}
	
	private void ZASecurityControlsUniqueIDUpdate() {
		try
		{
			LOGGER.info("ZASecurityControlsUniqueIDUpdate - Migration started"); //NO I18N
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
			
			// Each org row is handled on its own. A row without an ID gets the next value of the
			// ZASECURITYCONTROLS.ID sequence, while a row that already has one keeps it.
			ArrayList<Object[]> securityCtrlsEntries = SQLQueryAPI.getAsListOfArray("SELECT ZSOID,ID from ZASecurityControls",adapter);
			for(Object [] result : securityCtrlsEntries) {
				Long zsoid = (Long) result[0];
				// A NULL ID is mapped to -1, so one comparison decides whether a new sequence
				// value is needed.
				Long seqId = result[1] != null ? (Long) result[1] : -1L;
				try {
					if(seqId == -1) {
						seqId = ZDBMetaDataUtil.getNextSeqGenValue("ZASECURITYCONTROLS.ID");
					}
					Long surrKeyVal = seqId;
					// Every update touches only rows whose key is still NULL, so an existing ID is
					// never overwritten and a rerun only fills gaps. For an org whose ID was
					// already set, this first statement matches nothing, but the six child tables
					// still receive that ID as PARENTCTRLID.
					SQLQueryAPI.executeUpdate("update ZASecurityControls set ID="+surrKeyVal+" where ZSOID ="+zsoid+" AND ID IS NULL",adapter);
					SQLQueryAPI.executeUpdate("update ZAOrgTrustedIPConfig set PARENTCTRLID="+surrKeyVal+" where ZSOID ="+zsoid+" AND PARENTCTRLID IS NULL",adapter);
					SQLQueryAPI.executeUpdate("update ZAOrgShareTrustedDomains set PARENTCTRLID="+surrKeyVal+" where ZSOID ="+zsoid+" AND PARENTCTRLID IS NULL",adapter);
					SQLQueryAPI.executeUpdate("update ZAOrgPrivateLinkTrustedDomains set PARENTCTRLID="+surrKeyVal+" where ZSOID ="+zsoid+" AND PARENTCTRLID IS NULL",adapter);
					SQLQueryAPI.executeUpdate("update ZAOrgPublicViewTrustedDomains set PARENTCTRLID="+surrKeyVal+" where ZSOID ="+zsoid+" AND PARENTCTRLID IS NULL",adapter);
					SQLQueryAPI.executeUpdate("update ZAOrgEmailTrustedDomains set PARENTCTRLID="+surrKeyVal+" where ZSOID ="+zsoid+" AND PARENTCTRLID IS NULL",adapter);
					SQLQueryAPI.executeUpdate("update ZAOrgEmailTrustedEmailIds set PARENTCTRLID="+surrKeyVal+" where ZSOID ="+zsoid+" AND PARENTCTRLID IS NULL",adapter);
					LOGGER.log(Level.INFO,"ZASecurityControlsUniqueIDUpdate id update completed for {0}",new Object[] {zsoid});
				}catch (Exception ex) {
					LOGGER.log(Level.SEVERE,"Exception in updating id for zsoId {0} ",new Object[] {zsoid});
					LOGGER.log(Level.SEVERE,"Exception  in updating id",ex);
				}
			}
			
			LOGGER.info("ZASecurityControlsUniqueIDUpdate - Migration completed"); //NO I18N
		}
		catch(Exception e)
		{
			LOGGER.severe("ZASecurityControlsUniqueIDUpdate - Migration failed"); //NO I18N
			LOGGER.log(Level.SEVERE,"Stack Trace : ",e); // NO I18N
		}
	}

	private void CustomConnVersionMovement() {
		try {			
			LOGGER.info("CustomConnVersionMovement - Migration started"); // NO I18N
			// Both template ids come from configuration; if either setting is not a valid number,
			// parseLong throws and the method is only logged as failed.
			Long templateZsoid = Long.parseLong(ZDBGeneralUtil.getPropFromConfiguration("connector.template.zsoid")); // NO I18N
			Long templateZuid = Long.parseLong(ZDBGeneralUtil.getPropFromConfiguration("connector.template.zuid")); // NO I18N

			// Selects the connectors of the template user and org whose ENABLEDFOR is 3, with
			// columns in the order the loop reads them.
			String qry = "select CONNPUBLISHID, CONNECTORNAME, PRODUCERCONFIG, CONSUMERCONFIG, TILEIMAGE, CREATEDTIME, LASTMODIFIEDTIME, TEMPLATEDBID, CONNECTOR from CustomConnPermission where ENABLEDFOR=3 and ZUID="+templateZuid+" and ZSOID="+templateZsoid; // NO I18N
			ArrayList<Object[]> connectorsForUser = SQLQueryAPI.getAsListOfArray(qry,
					AdapterUtil.getResourceMetaDataAdapter(Long.toString(templateZsoid)));
			
			if(connectorsForUser != null && !connectorsForUser.isEmpty()) {
				// There is no per-connector catch. An exception on one connector ends the loop,
				// and the remaining connectors are not processed.
				for (Object[] custConn : connectorsForUser) {
					Long publishId = (Long) custConn[0];
					String connectorName = (String) custConn[1];
					
					Long oldProducerConfig = (Long) custConn[2];
					Long oldConsumerConfig = (Long) custConn[3];
					Long oldTileImage = (Long) custConn[4];
					
					Long createdTime = (Long) custConn[5];
					Long lastModifiedTime = (Long) custConn[6];
					Long templateDBID = (Long) custConn[7];
					String uuId = (String) custConn[8];
					// Producer config, consumer config and tile image are each read by their DFS
					// id and written as new files for the template user and org. This happens
					// before the existence check, so it runs for every connector.
					Long newProducerDFSID = DFSUtil.writeTempFileForUsersWithOrgIDEncryption(DFSUtil.getInputStreamByDFSId(oldProducerConfig),
							"producerConfig", "json", templateZuid, Long.toString(templateZsoid)); // NO I18N
					Long newConsuerDFSID = DFSUtil.writeTempFileForUsersWithOrgIDEncryption(DFSUtil.getInputStreamByDFSId(oldConsumerConfig),
							"consumerConfig", "json", templateZuid, Long.toString(templateZsoid)); // NO I18N

					// The tile image's file type is taken from its ZDBDFSFileConfig row, so the
					// copy keeps the same type.
					DataObject data = DFSUtil.fetchDFSDOByUserId(oldTileImage, templateZuid, Long.toString(templateZsoid));
					Row dfsRow = data.getFirstRow("ZDBDFSFileConfig"); // NO I18N
					String fileType = DFSUtil.getFileType(dfsRow);
					Long newTitleDFSID = DFSUtil.writeTempFileForUsersWithOrgIDEncryption(DFSUtil.getInputStreamByDFSId(oldTileImage),
							"connector-image", fileType, templateZuid, Long.toString(templateZsoid));
					Object[] newTblPublisher = ZAConnConsumerPublishInfo.getCustomConnectorInfo(publishId, templateZsoid);
					// If a custom connector already exists for the publish id, only the first
					// version returned gets the new producer and consumer file ids and a fresh
					// LASTMODIFIEDTIME. The insert path below is then skipped.
					if(newTblPublisher!= null)
					{
						ArrayList<Object[]> connVersions = ZAConnConsumerPublishInfo.getCustomConnVersionsForPublishId(publishId,templateZsoid);
						if(connVersions != null && !connVersions.isEmpty()) {
							Object[] versionInfo = connVersions.get(0);
							Long versionId = (Long) versionInfo[0];
							String updateVersionQry = "update ZACustomConnVersions set PRODUCERCONFIG="+newProducerDFSID+", CONSUMERCONFIG="+newConsuerDFSID+",LASTMODIFIEDTIME="+System.currentTimeMillis()+" where VERSIONID = "+versionId;
							SQLQueryAPI.executeUpdate(updateVersionQry, AdapterUtil.getResourceMetaDataAdapter(Long.toString(templateZsoid)));
							LOGGER.log(Level.INFO,"VERSIONMOVEMENT @@ Updated Version  for versionId {0}",versionId);
						}
						continue;
					}
					
					// Otherwise a connector row is inserted with the template org as both ZSOID
					// and OWNER_ZSOID, keeping the original creation and modification times.
					String connectorQry = SQLQueryAPI.getSQLString("ZAInsertCustomConnectors", new Object[][] // No I18N 
					{ 
						{ "PUBLISHID", publishId }, { "UUID", uuId }, { "CONNECTORNAME", connectorName },
						{ "ZSOID", templateZsoid }, { "OWNER_ZSOID", templateZsoid },
						{ "CREATEDTIME", createdTime }, { "LASTMODIFIEDTIME", lastModifiedTime },
						{ "EXTRACONNINFO", TemplateAPI.NULL_OBJECT }, });

					SQLQueryAPI.executeUpdate(connectorQry,
							AdapterUtil.getResourceMetaDataAdapter(Long.toString(templateZsoid)));
					
					// The new version takes the next sequence value and is stored as Version-1,
					// number 1.0, with the three copied file ids.
					Long versionId = ZDBMetaDataUtil.getNextSeqGenValue("ZACustomConnVersions.VERSIONID");

					String versionQry = SQLQueryAPI.getSQLString("ZAInsertCustomConnVersion",
							new Object[][] // No I18N
							{ { "PUBLISHID", publishId }, { "VERSIONID", versionId }, { "VERSIONNAME", "Version-1" },
									{ "STATUS", 3 }, { "VERSIONNO", 1.0 }, { "PRODUCERCONFIG", newProducerDFSID },
									{ "CONSUMERCONFIG", newConsuerDFSID }, { "TILEIMAGE", newTitleDFSID },
									{ "TEMPLATEDBID", templateDBID }, { "ENABLEDFOR", 4 },
									{ "CREATEDTIME", createdTime }, { "LASTMODIFIEDTIME", lastModifiedTime },
									{ "EXTRAVERSIONINFO", TemplateAPI.NULL_OBJECT },
									{ "APPROVALSTATUS", 1 }, { "ZUID", templateZuid },
									{ "OWNER_ZUID", templateZuid }, });

					SQLQueryAPI.executeUpdate(versionQry,
							AdapterUtil.getResourceMetaDataAdapter(Long.toString(templateZsoid)));

					// Connector properties are copied as one row per name/value pair under the
					// same publish id.
					ArrayList<Object[]> connectorProps = ZAConnConsumerUtil.getPropsForConnectorPublish(publishId,
							templateZsoid);

					for (Object[] prop : connectorProps) {
						String propQry = SQLQueryAPI.getSQLString("ZAInsertCustConnServiceProps", new Object[][] // No I18N
						{ { "PUBLISHID", publishId }, { "PROPNAME", prop[0] }, { "PROPVALUE", prop[1] }, });

						SQLQueryAPI.executeUpdate(propQry,
								AdapterUtil.getResourceMetaDataAdapter(Long.toString(templateZsoid)));

					}
					
					LOGGER.log(Level.INFO,"VERSIONMOVEMENT @@ Inserted for PublishId {0}",publishId);
				}
				LOGGER.info("CustomConnVersionMovement - Migration completed"); //NO I18N
			}
			else {
				LOGGER.info("No Publisher to migrate");
			}
		} catch (Exception e) {
			LOGGER.severe("CustomConnVersionMovement - Migration failed."); //NO I18N
			LOGGER.log(Level.SEVERE,"Stack Trace : ",e); // NO I18N
		}
	}
	
	private void ZACustConnPopulateVersionMig() {
		try {
			LOGGER.info("ZACustConnPopulateVersionMig - Migration started"); //NO I18N
			Adapter adapter = AdapterUtil.getResourceMetaDataAdapter();
			Long templateZsoid = Long
					.parseLong(ZDBGeneralUtil.getPropFromConfiguration("connector.template.zsoid"));	//NO I18N

			// Maps each publish id to its version details for the template org; index 0 is read as
			// the version id and index 1 as the version number.
			HashMap<Long, Object[]> publishIdVsVersionDetails = ZAConnConsumerPublishInfo
					.getPublishIdVsVersionDets(templateZsoid);
			
			String customConnInfoQry = SQLQueryAPI
					.getSQLString("ZAGetCustConnInfoVersion");
			ArrayList<Object[]> customConnInfos = SQLQueryAPI.getAsListOfArray(customConnInfoQry,
					adapter);

			// Connector info rows carry their id at index 0 and their publish id at index 1. Rows
			// whose publish id has no version entry are logged and skipped.
			for (Object[] customConn : customConnInfos) {
				Long connDBInfoId = (Long) customConn[0];
				Long publishId = (Long) customConn[1];
				if(!publishIdVsVersionDetails.containsKey(publishId)) {
					LOGGER.log(Level.INFO,"ZACustConnPopulateVersionMig - INVALID PUBLISHID found for ConnDBId :: {0}", connDBInfoId); //NO I18N
					continue;
				}
				Long versionId = (Long) publishIdVsVersionDetails.get(publishId)[0];
				// Unboxing a null version number throws, which ends the whole method through the
				// outer catch.
				double versionNo = (Double) publishIdVsVersionDetails.get(publishId)[1];

				String connInfoUpQry = SQLQueryAPI.getSQLString("ZAUpdateCustConnInfoVersion",
						new Object[][] 
						{ { "CONNINFOID", connDBInfoId }, 
						  { "VERSIONID", versionId },
						  { "VERSIONNO" , versionNo } });

				SQLQueryAPI.executeUpdate(connInfoUpQry, adapter);
				LOGGER.log(Level.INFO,"ZACustConnPopulateVersionMig - VERSIONID successfully populated for ConnDBId :: {0}, versionId: {1}, versionNo:{2}", new Object[] {connDBInfoId,versionId,versionNo}); //NO I18N				
			}
			
			String customConnectionInfoQry = SQLQueryAPI
					.getSQLString("ZAGetCustConnectionInfoVersion");
			ArrayList<Object[]> customConnectionInfos = SQLQueryAPI.getAsListOfArray(customConnectionInfoQry,
					adapter);
			
			// Connections get the same treatment through their own query and update templates.
			for (Object[] customConnection : customConnectionInfos) {
				Long connectionId = (Long) customConnection[0];
				Long publishId = (Long) customConnection[1];
				if(!publishIdVsVersionDetails.containsKey(publishId)) {
					LOGGER.log(Level.INFO,"ZACustConnPopulateVersionMig - INVALID PUBLISHID found for CONNECTIONID :: {0}", connectionId); //NO I18N
					continue;
				}
				Long versionId = (Long) publishIdVsVersionDetails.get(publishId)[0];
				double versionNo = (Double) publishIdVsVersionDetails.get(publishId)[1];

				String connInfoUpQry = SQLQueryAPI.getSQLString("ZAUpdateCustConnectionInfoVersion",
						new Object[][] 
						{ { "CONNINFOID", connectionId }, 
						  { "VERSIONID", versionId },
						  { "VERSIONNO" , versionNo } });

				SQLQueryAPI.executeUpdate(connInfoUpQry, adapter);
				LOGGER.log(Level.INFO,"ZACustConnPopulateVersionMig - VERSIONID successfully populated for CONNECTIONID :: {0}, versionId: {1}, versionNo: {2}", new Object[] {connectionId,versionId,versionNo}); //NO I18N				
			}
			
			LOGGER.info("ZACustConnPopulateVersionMig - Migration completed");//NO I18N
		}
		catch (Exception e) {
			LOGGER.severe("ZACustConnPopulateVersionMig - Migration failed."); // NO I18N	
			LOGGER.log(Level.SEVERE,"Stack Trace : ",e); // NO I18N
		}
	}

	private void ZRCondFormatDelMigration() 
	{
		try
		{
			LOGGER.info("ZRCondFormatDelMigration - Migration started");//NO I18N
			// Runs a single statement from the ZRDeleteCondFormat template through the default
			// adapter; the returned row count is not checked.
			SQLQueryAPI.executeUpdate(SQLQueryAPI.getSQLString("ZRDeleteCondFormat", true),AdapterUtil.getResourceMetaDataAdapter());
			LOGGER.info("ZRCondFormatDelMigration - Migration completed");//NO I18N
		}
		catch (Exception e) 
		{
			LOGGER.severe("ZRCondFormatDelMigration - Migration failed."); // NO I18N	
			LOGGER.log(Level.SEVERE,"Stack Trace : ",e); // NO I18N
		}
	}


}
