/*
 * Static helpers that persist snapshot definitions, column mappings, run status and audit rows
 * through named SQL templates, and load and reshape them for lifecycle actions and history views.
 * A snapshot row links a DB, a source object and a target table whose first two columns are
 * "Snapshot ID" and "Snapshot Date"; the import path splits a source CSV into chunk files that
 * carry those two empty leading columns, renaming target columns to match the headers. Lifecycle
 * helpers (delete, activate, deactivate, DB delete and restore) build a ZRSnapshot per id and
 * delegate to it, with doSnapshotActions running a batch in one transaction. History helpers turn
 * audit rows into a month grid of weeks or one day's run list, both bounded in the current user's
 * time zone.
 */
package com.adventnet.zoho.db.snapshot;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBTrashUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZRDBUserUtil;
import com.adventnet.zoho.db.util.ZDBDoUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import za.org.apache.commons.csv.CSVParser;
import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ZRSnapshotUtil implements ZRSnapshotConstants,ZDBExportConstants,ZRSnapshotErrorCodes,SQLQueryColConstants,ZDBMetaDataConstants
{
	private static final Logger LOGGER = Logger.getLogger(ZRSnapshotUtil.class.getName());
	/**
	 * JSON form of SNAPSHOT_DEF_COLDETS, built once in the static block and handed as the COLUMNS
	 * value of every table template; it stays null if building it throws.
	 */
	public static JSONArray snapshotDefColsArr=null;
	/**
	 * Ordered (name, data type) pairs for the two columns every snapshot table starts with; the
	 * order matches the two leading fields written by splitLargeToSmallFiles.
	 */
	public static final List<String[]> SNAPSHOT_DEF_COLDETS;

	/**
	 * Lookup by array index; "SHEET" sits at indices 0, 5 and 6.
	 */
	public static final String[] VIEW_TYPE = {"SHEET","REPORT","ANALYSIS","PIVOT","SUMMARY","SHEET","SHEET","DASHBOARD"} ;

	/**
	 * Each key maps to the types listed with it, and the relation is one-way: PLAINTEXT lists
	 * MULTI_LINE but nothing is keyed by MULTI_LINE, and EMAIL lists PLAINTEXT while PLAINTEXT
	 * does not list EMAIL.
	 */
	public static final Map<Long, Long[]> COMPATIBLE_DATATYPES;

	static
	{
		// Both lists are filled before getTempColsArray runs below, because that method iterates
		// SNAPSHOT_DEF_COLDETS and would fail if it were still unassigned.
		List<String[]> SNAPSHOT_DEF_COLDETS_TEMP = new ArrayList<>();
		SNAPSHOT_DEF_COLDETS_TEMP.add(new String[]{"Snapshot ID","NUMBER"});
		SNAPSHOT_DEF_COLDETS_TEMP.add(new String[]{"Snapshot Date","DATE_AS_DATE"});
		SNAPSHOT_DEF_COLDETS = Collections.unmodifiableList(SNAPSHOT_DEF_COLDETS_TEMP);

		Map<Long, Long[]> COMPATIBLE_DATATYPES_TEMP = new HashMap<>();
		COMPATIBLE_DATATYPES_TEMP.put(PLAINTEXT, new Long[]{MULTI_LINE});
		COMPATIBLE_DATATYPES_TEMP.put(EMAIL, new Long[]{PLAINTEXT});
		COMPATIBLE_DATATYPES_TEMP.put(POSITIVE_NUMBER, new Long[]{NUMBER, DECIMAL_NUMBER, PERCENT, CURRENCY});
		COMPATIBLE_DATATYPES_TEMP.put(NUMBER, new Long[]{DECIMAL_NUMBER, PERCENT, CURRENCY});
		COMPATIBLE_DATATYPES_TEMP.put(PERCENT, new Long[]{DECIMAL_NUMBER, CURRENCY});
		COMPATIBLE_DATATYPES_TEMP.put(CURRENCY, new Long[]{DECIMAL_NUMBER, PERCENT});
		COMPATIBLE_DATATYPES_TEMP.put(DECIMAL_NUMBER, new Long[]{PERCENT, CURRENCY});
		COMPATIBLE_DATATYPES = Collections.unmodifiableMap(COMPATIBLE_DATATYPES_TEMP);

		// A failure here is only printed, so class loading still succeeds and snapshotDefColsArr
		// stays null.
		try {
			snapshotDefColsArr = getTempColsArray();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Inserts a new definition with STATUS 1 and RUNSTATUS 0; the single curTime value stamps
	 * creation, last modification and last execution alike, so a fresh row reports all three as
	 * the same instant.
	 */
	public static void insSnapshotInfo(long snapshotId, long dbId, long srcObjId, long targetObjId, String dispName, String desc, String schTime, String retOpt, int snapShotsToRetain, int addNewCol, int delMissingCol, long zuId) throws Exception
	{
		Long curTime = System.currentTimeMillis();

		SQLQueryAPI.executeUpdate("ZRInsSnapshotInfo", new Object[][]{
			{"ID", snapshotId}, {"DISPLAYNAME", dispName}, {"DESCRIPTION", desc}, {"DBID", dbId}, {"SOURCEOBJID", srcObjId},
			{"TARGETOBJID", targetObjId}, {"STATUS", 1}, {"RUNSTATUS", 0}, {"SCHTIME", schTime},
			{"SNAPSHOTSTORETAIN", snapShotsToRetain}, {"ADDNEWCOLUMN", addNewCol}, {"DELETEMISSINGCOLUMN", delMissingCol}, {"ZUID", zuId},
			{"CREATEDTIME", curTime}, {"LASTMODIFIEDTIME", curTime}, {"LASTEXECUTEDTIME", curTime}, {"RETENTIONOPTION" , retOpt}
		},null);
	}

	/**
	 * Rewrites the editable settings (name, description, schedule, retention, column options,
	 * user) of an existing definition and stamps LASTMODIFIEDTIME with the current time.
	 */
	public static void updSnapshotInfo(long snapshotId, long dbId, long srcObjId, String dispName, String desc, String schTime, String retOpt, int snapShotsToRetain, int addNewCol, int delMissingCol, long zuId) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRUpdSnapshotInfo", new Object[][]{
				{"ID", snapshotId},
				{"DISPLAYNAME", dispName},
				{"DESCRIPTION", desc},
				{"SCHTIME", schTime},
				{"SNAPSHOTSTORETAIN", snapShotsToRetain},
				{"ADDNEWCOLUMN", addNewCol},
				{"DELETEMISSINGCOLUMN", delMissingCol},
				{"ZUID", zuId},
				{"LASTMODIFIEDTIME", System.currentTimeMillis()},
				{"RETENTIONOPTION" , retOpt}
		}, null);
	}


	public static void updTargetObjId(long snapshotId, long targetObjId) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRUpdTargetObjId", new Object[][]{
			{"ID", snapshotId}, {"TARGETOBJID", targetObjId}
		},null);
	}

	/**
	 * Stamps rows with the next snapshot number, max existing ID plus one, and the current time;
	 * on an empty table getMaxSID gives 0, so the first run is numbered 1.
	 */
	public static void updSIDAndSDateInSnapshotTable(String tableName, String sIDCol, String sDateCol, boolean isFirstTime) throws Exception
	{
		long snapshotId = getMaxSID(tableName, sIDCol);

		SQLQueryAPI.executeUpdate("ZRUpdSIDAndSDateInTable", new Object[][]{
			{"TABLENAME", tableName}, {"SIDCOL", sIDCol}, {"SDATECOL", sDateCol}, {"SNAPSHOTID", snapshotId + 1L}, {"SNAPSHOTDATE", System.currentTimeMillis()}
		},null,true);
	}


	/**
	 * Returns 0 when the table has no snapshot IDs yet, since the query then yields null;
	 * otherwise the maximum as a Long.
	 */
	public static long getMaxSID(String tableName, String sIDCol) throws Exception {
		Object maxId = SQLQueryAPI.getFirstValue("ZRGetMaxSID", new Object[][] {
				{"TABLENAME" , tableName},
				{"SIDCOL" , sIDCol}
		},null);

		return maxId == null ? 0 :( (Long) SQLQueryAPI.getFirstValue("ZRGetMaxSID", new Object[][] {
				{"TABLENAME" , tableName},
				{"SIDCOL" , sIDCol}
			},null));
	}

	/**
	 * Deletes the rows the delete template selects after a failed import and lowers the stored row
	 * count by that many, e.g. 250 deleted rows gives a delta of -250.
	 */
	public static void removeNewRowsOnImpError(ZDBRequest req, ViewConfig vc, String sIDCol) throws Exception
	{
		int updatedRowCount = SQLQueryAPI.executeUpdate("ZRDelNewSnapshotRows", new Object[][] {
				{"TABLENAME" , vc.getTableName() },
				{"SIDCOL", sIDCol}
			}, null);

		ZRResource.updateTableRowCount(updatedRowCount * -1L, vc.getDBID(), vc.getTableId(), req, true);
	}

/* **** Deleting the older snapshots **** */
	public static void removeOldSnapshotRecords(String colDispName, ZDBRequest req, ViewConfig vc, Long newMinId) throws Exception
	{
		String qry = SQLQueryAPI.getSQLString("ZRDelOldSnapshotIds",new Object[][]{
			{"TABLENAME",(String)vc.viewDet[0]},
			{"COLUMNNAME",(String)ConnectorUtil.getZDBColumnDet(colDispName, vc.viewCols, 1)},
			{"ID",newMinId}
		});

		long updatedRowCount = SQLQueryAPI.executeUpdate(qry, null);
		LOGGER.log(Level.INFO, " Snapshots deleted upto : "+newMinId+", ObjId : "+vc.viewId+" , rowcount : "+updatedRowCount);
		RequestLogUtil.addToAddtnlLogParams(req, "Snapshots deleted upto : "+newMinId+", ObjId : "+vc.viewId+" , rowcount : "+updatedRowCount);
		// The row count is decremented with the negated delete count, and the view is flagged
		// modified so cached data for it is not served after the delete.
		ZRResource.updateTableRowCount(updatedRowCount * -1L, vc.getDBID(), vc.getTableId(), req, true);
		ZDBCacheAPI.setDataModified(vc.viewId, req);
	}
	/* **** Deleting the older snapshots **** */


	public static void updStatusAndLastModTime(long snapshotId,int status) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRUpdStatusAndLastModTime", new Object[][]{
				{"ID",snapshotId}, {"STATUS",status}, {"LASTMODIFIEDTIME",System.currentTimeMillis()}
		},null);
	}

	/**
	 * Unlike the STATUS update, run status is written with NEW_TXN_SUSPEND_IFEXISTING, so it is
	 * issued outside whatever transaction the caller holds.
	 */
	public static void updRunStatus(long snapshotId, int runStatus) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRUpdRunStatus", new Object[][]{
				{"ID",snapshotId}, {"RUNSTATUS",runStatus}
		},new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}

	/**
	 * Records run status, last execution time and the consecutive failure count together, using
	 * the same NEW_TXN_SUSPEND_IFEXISTING option as updRunStatus.
	 */
	public static void updRunStatusAndLastExeTime(long snapshotId, int runStatus, Long time,int failureCount) throws Exception {
		SQLQueryAPI.executeUpdate("ZRUpdRunStatusAndLastExeTime", new Object[][]{
				{"ID",snapshotId}, {"RUNSTATUS",runStatus}, {"LASTEXECUTEDTIME",time}, {"FAILURECOUNT",failureCount}
		},new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}


	public static void updModUserZUID(long snapshotId, long zuid) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRUpdModUserZUID", new Object[][]{
				{"ID",snapshotId}, {"ZUID",zuid}
		},null);
	}

	/**
	 * Adds one audit row per run with an id from the "ZRSnapshotAudit.AUDITID" sequence; these
	 * rows are what getSnapshotHistory and getSnapshotHistoryByDate read back.
	 */
	public static void insSnapshotAudit(long snapshotId, int status, int totalCols, int totalRows, String errorReport,long startTime,long endTime) throws Exception
	{
		Long auditId = ZDBMetaDataUtil.getNextSeqGenValue("ZRSnapshotAudit.AUDITID");

		SQLQueryAPI.executeUpdate("ZRInsSnapshotAudit",new Object[][]{
				{"AUDITID",auditId},{"SNAPSHOTID",snapshotId},
				{"EXESTARTTIME",startTime},{"EXEENDTIME",endTime},{"STATUS", status},{"TOTALCOLS",totalCols},
				{"TOTALROWS",totalRows},{"ERRORREPORT",errorReport}
		},new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}

	/**
	 * Returns the first definition row, or whatever getFirstResultAsArray gives when none exists;
	 * index 3 is read as the DB id by getDBIdForSnapshotId.
	 */
	public static Object[] getSnapshotDetails(Long snapshotId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetSnapshotInfo", new Object[][] {
				{ "ID" , snapshotId }
		});

		return SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(snapshotId));
	}

	/**
	 * True only when a definition row with this target object exists; a null or empty result means
	 * false.
	 */
	public static Boolean isSnapshotTable(Long tgtObjId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetSnapshotInfoByTgtObjId", new Object[][] {
				{ "TARGETOBJID", tgtObjId }
		});

		Object[] snapshotDets = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(tgtObjId));

		return (snapshotDets == null || snapshotDets.length == 0)? false : true;
	}

	public static Object[] getSnapshotTableInfoFromTgtObjId(Long tgtObjId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetSnapshotInfoByTgtObjId", new Object[][] {
				{ "TARGETOBJID", tgtObjId }
		});

		Object[] snapshotDets = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(tgtObjId));

		return snapshotDets;
	}

	/**
	 * Lists the view column ids the template returns for this snapshot, read from the first result
	 * column.
	 */
	public static List<Long> getDesignModSnapshotColMappingForTrash(Long snapshotId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetDesignModSnapshotColMappingForTrash", new Object[][] {
				{"SNAPSHOTID" , snapshotId}
		});

		List<Long> missingVCIds = SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(snapshotId));

		return missingVCIds;
	}

	/**
	 * Inserts all mapping rows in one call with NEW_TXN_SUSPEND_IFEXISTING, so the batch is not
	 * tied to the caller's transaction.
	 */
	public static void insSnapshotColMapping(long snapshotId, ArrayList<Object[]> colMapping) throws Exception {
		SQLQueryAPI.executeUpdate("ZRInsSnapshotColMapping",new Object[][]{
			{"COLMAPPING", colMapping}
		},new RptSQLAdapter(snapshotId).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING), true);
	}

	/**
	 * Keys each mapping row by its element at index 1; if two rows share that value the later row
	 * overwrites the earlier one.
	 */
	public static HashMap<Long, Object[]> getSnapshotColMapping(long snapshotId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRGetSnapshotMapping", new Object[][] {
				{"SNAPSHOTID" , snapshotId}
		});

		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, null);

		HashMap<Long, Object[]> hm = new HashMap<Long, Object[]>();

		for(int i=0;i<list.size();i++) {
			hm.put((Long)list.get(i)[1], list.get(i));
		}

		return hm;
	}

	/**
	 * Same rows as getSnapshotColMapping but keyed by the element at index 2, again with later
	 * duplicates winning.
	 */
	public static HashMap<Long, Object[]> getSnapshotColIdvsColMapping(long snapshotId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRGetSnapshotMapping", new Object[][] {
				{"SNAPSHOTID" , snapshotId}
		});

		ArrayList<Object[]> list = SQLQueryAPI.getAsListOfArray(sql, null);

		HashMap<Long, Object[]> hm = new HashMap<Long, Object[]>();

		for(int i=0;i<list.size();i++) {
			hm.put((Long)list.get(i)[2], list.get(i));
		}

		return hm;
	}

	/**
	 * status is bound as DELETESTATUS; callers pass {1, 2} for live listings and {3} on DB
	 * restore.
	 */
	public static ArrayList<Long> getSnapshotIdsForDB(long dbId, Integer[] status) throws Exception {
		String sqlQuery = SQLQueryAPI.getSQLString("ZRGetAllSnapshotsForDB", new Object[][] {
				{"DBID" , dbId},
				{"DELETESTATUS" , status}
			});

		return SQLQueryAPI.getAsList(sqlQuery, 1, new RptSQLAdapter(dbId));
	}

	public static ArrayList<Long> getSnapshotIdsForObj(long objId, Integer[] status) throws Exception
	{
		String sqlQuery = SQLQueryAPI.getSQLString("ZRGetAllSnapshotsForObj", new Object[][] {
				{"OBJID", objId},
				{"DELETESTATUS", status}
			});
		return SQLQueryAPI.getAsList(sqlQuery, 1, new RptSQLAdapter(objId));
	}

	public static ArrayList<String> getSnapshotNamesForObj(long objId, Integer[] status) throws Exception
	{
		String sqlQuery = SQLQueryAPI.getSQLString("ZRGetAllSnapshotNamesForObj", new Object[][] {
				{"OBJID", objId},
				{"DELETESTATUS",status}
		});

		return SQLQueryAPI.getAsList(sqlQuery, 1, new RptSQLAdapter(objId));
	}


	/**
	 * Deletes rows whose columnName matches the time condition of the cleanup template, subtracts
	 * the deleted count from the table row count (optionally for child tables too) and returns
	 * that count.
	 */
	public static int delRecordsUpdRowCount(long snapshotId, long dbId,ViewConfig vc, ZDBRequest req, boolean updChildTbls,String columnName,String time) throws Exception{
		int updatedRowCount = SQLQueryAPI.executeUpdate("ZDBConnModuleCleanupDateAsDate", new Object[][] {
			{"TABLENAME" , (String)vc.viewDet[0]},
			{"COLUMNNAME" , columnName},
			{"TIME" , time}
		}, null);
		ZRResource.updateTableRowCount(updatedRowCount * -1L, dbId, (Long)vc.viewDet[4], req, updChildTbls);
		LOGGER.log(Level.INFO,"Cleanup process done for SnapshotID {0} DBID={1} TABLEID={2} RowCount={3}", new Object[]{snapshotId,dbId,(Long)vc.viewDet[4],updatedRowCount});
		return updatedRowCount;
	}


   /**
    * Throws if no definition exists, since the null result is indexed directly.
    */
   public static Long getDBIdForSnapshotId(Long snapshotId) throws Exception
   {
	   return (Long) getSnapshotDetails(snapshotId)[3];
   }

   /**
    * Returns an empty list for null or empty input; the persistence store is picked from the first
    * id, so all ids are looked up in that one store.
    */
   public static List<Long> getAllSnapshotIdsForViews(List<Long> objIds) throws Exception
   {
	   List<Long> list  = new ArrayList<Long>();
	   if(objIds != null && ! objIds.isEmpty()) {
		   Persistence persistence = ZDBPersistenceUtil.getPurePersistence(objIds.get(0));
		   Criteria cr = new Criteria(new Column("ZRSnapshot", 5), objIds.toArray(), 8);
		   // Status filter on column 7 with values 0, 3 and 4, combined with the object-id filter
		   // on column 5.
		   Criteria statusCr = new Criteria(new Column("ZRSnapshot", 7), new Integer[] {0, 3, 4}, 9);
		   DataObject dao = persistence.get("ZRSnapshot", cr.and(statusCr));
		   list    = ZDBDoUtil.getValList(dao, "ZRSnapshot", 1);
	   }
	   return list;
   }

   /**
    * With no ids an empty DataObject is returned instead of querying.
    */
   public static DataObject getSnapshotDFSConfig(List<Long> snapshotIds) throws Exception {

	   if (snapshotIds != null && ! snapshotIds.isEmpty()) {
		    Persistence persistence = ZDBPersistenceUtil.getPurePersistence(snapshotIds.get(0));
		    Criteria cr = new Criteria(new Column("ZRSnapshotDFSConfig", 2), snapshotIds.toArray(), 8);
		    return persistence.get("ZRSnapshotDFSConfig", cr);
	   }
	   return DataAccess.constructDataObject();
   }

	public static ArrayList<Long> getVCIdsInvolvedSnapshotIds(long objId, List<Long> vcIds) throws Exception
	{
		String sqlQuery = SQLQueryAPI.getSQLString("ZRGetViewColInstInvSnapshots", new Object[][] {
			{ "DELVCIDS", vcIds}
		});

		return SQLQueryAPI.getAsList(sqlQuery, 1, new RptSQLAdapter(objId));
	}

	/**
	 * Builds the create-table request for a snapshot target: always marked as a system table, with
	 * description and folder only when non-null, and the shared two-column array as its columns.
	 */
	public static JSONObject getSnapshotTableTemplate(String dispName,String desc,String folderName) throws JSONException
	{
		JSONObject template = new JSONObject();
		template.put("TABLENAME", dispName);
		if(desc!=null)
		{
			template.put("TABLEDESCRIPTION",desc);
		}
		template.put("SYSTEMTABLE",true);
		if(folderName != null) { template.put("FOLDERNAME", folderName); }

		template.put("COLUMNS",snapshotDefColsArr);

		return template;
	}

	
	/**
	 * Turns each (name, type) pair into {"COLUMNNAME", "DATATYPE"} in list order.
	 */
	public static JSONArray getTempColsArray() throws JSONException {
		JSONArray colsArr = new JSONArray();
		for(String[] colDets : SNAPSHOT_DEF_COLDETS) {
			JSONObject colObj = new JSONObject();
			colObj.put("COLUMNNAME", colDets[0]);
			colObj.put("DATATYPE", colDets[1]);
			
			colsArr.put(colObj);
		}
		
		return colsArr;
	}

	/**
	 * Export settings for the snapshot source: comma fields, newline rows, double-quote qualifier,
	 * header row, hidden columns and row ids included, data only, and one date pattern for both
	 * date types.
	 */
	public static HashMap<Object, String> getDefaultExportConfig(ZDBRequest request,String whichView)
	{
		HashMap<Object,String> conf = new HashMap<Object,String>();
		String fDelim = ",";
		String rDelim = "\n";
		conf.put("FDELIM",fDelim);
		conf.put("RDELIM",rDelim);
		conf.put("QUALIFIER", "\"");
		conf.put("HEADER", "true");
		conf.put("HIDDEN", "true");
		conf.put("ROWIDS", "true");
		conf.put("SHOWUFCR", "false");
		conf.put("SHOWDRILLFLOW", "false");
		conf.put("WHATTO", "data");
		conf.put("WHICHVIEW", whichView);
		conf.put(ZDBUserDefinedTypeAPI.DATE, "EEE, dd MMM yy HH:mm:ss");
		conf.put(ZDBUserDefinedTypeAPI.DATE_AS_DATE, "EEE, dd MMM yy HH:mm:ss");

		return conf;
	}


	/**
	 * Maps each snapshot id (as a string) with status 1 or 2 in the DB to its ZRSnapshot config;
	 * an empty DB gives an empty object.
	 */
	public static JSONObject getAllSnapshotConfigByDB(long dbId, ZDBRequest req) throws Exception
	{
		JSONObject allSnapshotConfig = new JSONObject();
		ArrayList<Long> snapshotIds = getSnapshotIdsForDB(dbId, new Integer[] {1, 2});
		for (Long snapshotId : snapshotIds) {
			ZRSnapshot snapshot = new ZRSnapshot(snapshotId);
			JSONObject config = snapshot.getSnapshotConfig(req);
			allSnapshotConfig.put(snapshotId+"", config);
		}
		return allSnapshotConfig;
	}
	
	public static JSONObject getAllSnapshotConfigByObj(long objId, ZDBRequest req) throws Exception
	{
		JSONObject allSnapshotConfig = new JSONObject();
		ArrayList<Long> snapshotIds = getSnapshotIdsForObj(objId, new Integer[] {1, 2});
		for (Long snapshotId : snapshotIds) {
			ZRSnapshot snapshot = new ZRSnapshot(snapshotId);
			JSONObject config = snapshot.getSnapshotConfig(req);
			allSnapshotConfig.put(snapshotId+"", config);
		}
		return allSnapshotConfig;
	}

	/**
	 * Run statuses 0, 3 and 4 read as in progress, 1 as success, 2 as failed; any other value
	 * falls through to the success text.
	 */
	public static String getRunStatusStr(int status, ZDBRequest req)
	{
		switch(status)
		{
			case 0:
			case 3:
			case 4:
				return I18NAPI.g(req, "zrpt.snapshot.js.inprogress");
			case 1:
				return I18NAPI.g(req, "zrpt.common.js.success");
			case 2:
				return I18NAPI.g(req, "zrpt.common.js.failed");
				default:
					return I18NAPI.g(req, "zrpt.common.js.success");

		}
	}

	 /**Method restores snapshot table and fixes dependent views on objId restore*/
	  public static void restoreSnapshotTable( ZDBRequest req, long dbId, long objId) throws Exception
	  {
		  // Dependency and property maps are computed before the recovery call, so
		  // deletedDependencyMap reflects the state while objId is still deleted.
		  List<Object> mapResultList = ZDBTrashUtil.generateFlatViewDependenciesAndObjPropsForDB( dbId, req );
	      Map<Long,Set<Long>> flatDependencyMap = (Map<Long,Set<Long>>)mapResultList.get(0);
          Map<Long,List<Long>> objPropMap = (Map<Long,List<Long>>)mapResultList.get(1);

          Map<Long,Set<Long>> deletedDependencyMap = ZDBTrashUtil.getAllObjIdsParentDependencyMap(flatDependencyMap, objPropMap, "ALLDELETED");

          List<String> tablesToRecover = new ArrayList<String>();
          tablesToRecover.add(objId+"");
	      Set<Long> allObjSet = new HashSet<Long>();
	      allObjSet.add(objId);
	      // The table is recovered first, then dependents that were deleted because of it are
	      // restored using the maps captured above.
	      ConnectorUtil.handleMultipleViewsRecovery( req, dbId,tablesToRecover);
	      ZDBTrashUtil.tryRestoreDependentsIfExistsOnObjRestore(allObjSet, dbId, req, deletedDependencyMap, objPropMap);

	  }
	  /**deletes snapshots of the DB on dbDelete operation */
	  public static void deleteSnapshotsOnDBDel(ZDBRequest req, long dbId) throws Exception
	  {
		  ArrayList<Long> snapshotIds = getSnapshotIdsForDB(dbId, new Integer[] {1, 2});
		  LOGGER.log(Level.INFO, "Snapshots to be deleted on DB delete {0}, SnapshotIds: {1}",new Object[]{dbId, snapshotIds});
		  for (Long snapshotId : snapshotIds) {
			 ZRSnapshot snapshot = new ZRSnapshot(snapshotId);
			 // Marks each snapshot with status 3, the same value enableSnapshotsOnDBRestore later
			 // selects to bring them back.
			 snapshot.deleteDBProcess(3,req.getZUID());
		 }
	  }
	  /**enables snapshot tables on dbRestore operation*/
	  public static void enableSnapshotsOnDBRestore(ZDBRequest req, long dbId) throws Exception
	  {
		  ArrayList<Long> snapshotIds = getSnapshotIdsForDB(dbId, new Integer[]{3});

		  LOGGER.log( Level.INFO , "Snapshots to be restored on DB restore {0}, SnapshotIds: {1}",new Object[]{dbId, snapshotIds});

		  for (Long snapshotId : snapshotIds) {

			  ZRSnapshot snapshot = new ZRSnapshot(snapshotId);
			  snapshot.restoreDBProcess(req);
		 }
	  }


	  /**
	   * Registers or updates the schedule keyed by the snapshot id as a Long, passing the user's
	   * ZUID as an extra parameter and evaluating schTime in that user's time zone.
	   */
	  public static void addSnapshotSch(long snapshotId, long zuId, boolean status, String schTime) throws Exception
	  {
		  HashMap<String,String[]> addtnlParamsMap = new HashMap<String,String[]>();
		  addtnlParamsMap.put("ZUID", new String[]{String.valueOf(zuId), "java.lang.Long"});

		  User iamUser = IAMProxy.getInstance().getUserAPI().getUser(zuId);

		  ZDBSchedulerUtil.updateScheduleWithAddtnlParams(String.valueOf(snapshotId), "java.lang.Long", schTime, SNAPSHOT_EXE_SCH_DETAILS, status, null, addtnlParamsMap, false, iamUser.getTimezone(), ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
	  }


	  /**
	   * Applies one action to every id inside a single transaction: 0 deletes (collecting removed
	   * object ids), 1 re-checks quotas then activates, 2 deactivates; other values only gather
	   * owner and DB ids.
	   */
	  public static JSONArray doSnapshotActions(final ZDBRequest req, final JSONArray snapshotIds, final int action, final boolean updateConf, final boolean viewDelNeeded) throws Exception
	  {
		 	final Set<Long> allDelObjsSet = new HashSet<Long>();
			ZDBPackageAccessUtil.invokeInTransaction(callBackData -> {
				Long ownerZUID = null;
				HashSet<Long> dbIds = new HashSet<Long>();
				for(int i=0; i < snapshotIds.length(); i++) {

					ZRSnapshot snapshot = new ZRSnapshot(Long.parseLong(snapshotIds.get(i).toString()));
					// ownerZUID is overwritten on each iteration, so the schedule count is
					// refreshed once, for the owner of the last snapshot processed.
					ownerZUID = snapshot.getDBOwnerZUID();
					Long dbId = snapshot.dbId;
					if(ZRDBUserUtil.isDBResourceLimitEnableForDb(req, dbId)) {
						dbIds.add(dbId);
					}
					switch(action) {
						case 0 :
							Set<Long> delObjsSet = snapshot.deleteSnapshot(req, viewDelNeeded);
							allDelObjsSet.addAll(delObjsSet);
							break;
						case 1 :
							checkIfUserCanCreateSnapshot(req, snapshot.getDBOwnerZUID(), 1, snapshot.dbId);
							snapshot.activateSnapshot(req);
							break;
						case 2 :
							snapshot.deActivateSnapshot(req);
							break;
					}
				}
				// Stays null when snapshotIds is empty, which skips the count refresh.
				if(ownerZUID != null) {
					ZRResource.updateSnapshotSchCount(ownerZUID);
				}
				// DB configs are flagged modified only when updateConf is set and at least one DB
				// has resource limits enabled.
				if(!dbIds.isEmpty() && updateConf) {
					ZDBCacheAPI.setDBConfigModified(dbIds.toArray(new Long[dbIds.size()]));
				}
				return true;
			}, null);


		  // Holds deleted object ids from all snapshots in the batch, empty unless action was 0.
		  return new JSONArray(allDelObjsSet);
	  }


	/**
	 * reqDBId must be non-null because equals is called on it; any mismatch raises
	 * SNAPSHOT_NOT_ASSOCIATED_TO_WORKSPACE with both ids.
	 */
	public static void checkNThrowIfDBIdsDiffer(Long snapshotId, Long reqDBId,
		  Long snapshotDBId)
	  {
		  if(!reqDBId.equals(snapshotDBId)) {
			  throw new ZDBException(SNAPSHOT_NOT_ASSOCIATED_TO_WORKSPACE, new Object[] { snapshotId, reqDBId }, null);
		  }
	  }


	/**
	 * Reads only the header line and returns true only when it has more fields than
	 * viewColInstIds, e.g. 5 ids with 5 headers gives false and with 6 headers gives true.
	 */
	public static boolean compareVCIdsAndColHeadersCount(
			File file, String dir, List<Long> viewColInstIds) throws Exception
	{
		InputStreamReader isr = null;
		CSVParser parser = null;
		try {
			isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
			parser = new CSVParser(isr,CSVStrategy.DEFAULT_STRATEGY);
			String colHeaders[] = parser.getLine();
			if(colHeaders.length <= viewColInstIds.size()) {
				return false;
			}
		} finally {
			if(isr != null) {try { isr.close(); } catch(Exception e){} }
		}
		return true;
	}


	/**
	 * Re-writes the CSV into chunk files under dir, each with its own header of the two snapshot
	 * columns followed by the resolved column names, and deletes the source file afterwards
	 * whether or not this succeeds.
	 */
	public static void splitLargeToSmallFiles(ZDBRequest req, long objId, File file, String dir, List<Long> viewColInstIds,HashMap<Long, Object[]> viewColInstVsOldColDetsMap) throws Exception
	{
		InputStreamReader isr = null;
		CSVParser parser = null;
		CSVPrinter writer=null;
		BufferedWriter fileWriter = null;
		try {
			isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
			parser = new CSVParser(isr,CSVStrategy.DEFAULT_STRATEGY);
			String colHeaders[] = parser.getLine();
			// Resolving names also renames changed target columns, so this runs before any row is
			// copied.
			ArrayList<String> properColNames = getProperColNames(req, objId, colHeaders, viewColInstIds, viewColInstVsOldColDetsMap);
			String line[];
			while (true) {
				line = parser.getLine();
				// A chunk file is opened lazily when a data line exists and none is open, so an
				// input with only a header produces no file.
				if(fileWriter == null && line != null) {
					fileWriter = new BufferedWriter(new FileWriter( dir + File.separator + System.currentTimeMillis() + ".csv"));
					writer = new CSVPrinter(fileWriter);
					
					writer.print("Snapshot ID");
					writer.print("Snapshot Date");

					for(int i=0; i<colHeaders.length; i++) {
						// Headers beyond viewColInstIds get an empty name, since properColNames
						// has one entry per id.
						String colName = i < properColNames.size() ? properColNames.get(i) : "";
						writer.print(colName);
					}
					writer.println();
				}

				if(line == null) {
					break;
				}

				// Two empty leading fields leave Snapshot ID and Snapshot Date blank for each
				// copied row.
				writer.print("");
				writer.print("");
				writer.println(line);
				// When the parser's line number is a multiple of 100000 the chunk is closed; the
				// next data line opens a new file named by the current time.
				if(parser.getLineNumber()%100000 == 0) {
					closeWriter(fileWriter);
					fileWriter = null;
				}
			}
		} finally {
			if(isr != null) {try { isr.close(); } catch(Exception e){LOGGER.log(Level.SEVERE, "Tempfile deleted failure", e);} }
			file.delete();
			closeWriter(fileWriter);
		}
	}

	   /**
	    * Builds the target name for each of the first viewColInstIds.size() headers, matched by
	    * position, deduplicating case-insensitively against existing, formula and newly chosen
	    * names, and then applies renames.
	    */
	   private static ArrayList<String> getProperColNames(ZDBRequest req, Long objId, String[] colHeaders, List<Long> viewColInstIds, HashMap<Long, Object[]> viewColInstVsOldColDetsMap) throws Exception
	   {
		   ArrayList<String> properColNames = new ArrayList<String>();

		   HashMap<Long, String> viewColInstVsColNameMapLC = getLCVCIdVsColNameMap( viewColInstVsOldColDetsMap);

		   ArrayList<String> formFieldsLC = new ArrayList<String>();
		   ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		   formFieldsLC.addAll(ConnectorUtil.getCustFormulaColsDispName(vc));
		   ArrayList<String> newColFieldsLower = new ArrayList<String>();

		   HashMap<Long, String> vcIdvsNewDispNameMap = new HashMap<Long, String>();
		   String quote = null;
		   int count = 1;
		   for(int i=0 ; i < viewColInstIds.size(); i++) {
			   Long vcId = viewColInstIds.get(i);
			   String fieldLabelStr = colHeaders[i].trim();
			   // A blank header is replaced with the localized default column label before any
			   // matching.
			   if(fieldLabelStr.trim().equals("")) {
				   fieldLabelStr = I18NAPI.getValForRequest(req, "zrpt.common.column");
			   }

			   String field = viewColInstVsColNameMapLC.get(vcId);
			   String fieldLabelStr_L = fieldLabelStr.toLowerCase();

			   /*
			   * Here fieldLabelStr's special characters are escaped, otherwise we can't split
			   * the string with the delimiter (due to special characters)
			   * */
			   quote = Pattern.quote(fieldLabelStr_L);

			   // No existing column for this id: suffixes are tried from _1 upward, e.g. header
			   // "Sales" with "sales" taken gives "Sales_1", or "Sales_2" if "sales_1" is taken
			   // too; count restarts for each column.
			   if(field == null) {
				   count = 1;
				   String newFieldLabelStr = fieldLabelStr;
				   while(viewColInstVsColNameMapLC.containsValue(newFieldLabelStr.toLowerCase()) || newColFieldsLower.contains(newFieldLabelStr.toLowerCase()) || formFieldsLC.contains(newFieldLabelStr.toLowerCase()) /* Formula Field Added */) {
					   newFieldLabelStr = fieldLabelStr + "_" + count;
					   count++;
				   }
				   fieldLabelStr = newFieldLabelStr;
				   newColFieldsLower.add(fieldLabelStr.toLowerCase());
			   }
			   else if(field != null && "".equals(field.split(quote + "_")[0]) && field.split(quote + "_").length == 2/*Checks whether the name is column named with '_' and its index number --> if yes then add the actual col name already present */ ) {
				   fieldLabelStr = (String) viewColInstVsOldColDetsMap.get(vcId)[3];
			   }
			   else if(field != null && !field.equals(fieldLabelStr_L) ) {
				   count = 1;
				   String newFieldLabelStr = fieldLabelStr;
				   while(viewColInstVsColNameMapLC.containsValue(newFieldLabelStr.toLowerCase()) || newColFieldsLower.contains(newFieldLabelStr.toLowerCase()) || formFieldsLC.contains(newFieldLabelStr.toLowerCase()) /* Formula Field Added */) {
					   newFieldLabelStr = fieldLabelStr + "_" + count;
					   count++;
				   }
				   fieldLabelStr = newFieldLabelStr;
				   if(viewColInstVsColNameMapLC.containsKey(vcId)) {
					   viewColInstVsColNameMapLC.put(vcId, newFieldLabelStr.toLowerCase());
				   }
			   }
			   properColNames.add(fieldLabelStr);
			   vcIdvsNewDispNameMap.put(vcId, fieldLabelStr);
		   }
		   handleColRename(req, objId, vcIdvsNewDispNameMap, viewColInstVsOldColDetsMap);
		   return properColNames;
	   }

	/**
	 * Compares each old display name (index 3) with the new one and emits a field element carrying
	 * column id (index 2), escaped new name and ___oper "2" per changed column; entries keyed -1
	 * are skipped.
	 */
	private static void handleColRename(ZDBRequest req, Long objId,
			HashMap<Long, String> vcIdvsNewDispNameMap, HashMap<Long, Object[]> viewColInstVsOldColDetsMap) throws Exception
	{

		if(viewColInstVsOldColDetsMap == null || viewColInstVsOldColDetsMap.isEmpty()){
			return;
		}

		final StringBuilder modColXml = new StringBuilder();
		Long columnId;
		String oldDispName;
		String newDispName;
		boolean colModified = false;
		for(Map.Entry<Long, Object[]> oldColDets : viewColInstVsOldColDetsMap.entrySet()) {
			Long vcId = oldColDets.getKey();

			if(vcId == -1) {
				continue;
			}
			columnId = (Long)  oldColDets.getValue()[2];
			oldDispName = (String)  oldColDets.getValue()[3];
			newDispName = vcIdvsNewDispNameMap.get(vcId);
			if(!oldDispName.equals(newDispName)) {
				colModified = true;
				modColXml.append("<T").append(" ").append("FIELDID").append("=").append("\"").append(columnId).append("\"").append(" ").append("FIELDNAME").append("=").append("\"").append(EscapeUtil.escSplCharsAsXML(newDispName)).append("\"")
						.append(" ").append("___oper").append("=").append("\"").append(2).append("\"").append(" /")
						.append(">");
			}
		}

		// The table modification runs in its own invokeInTransaction call only when at least one
		// name changed.
		if(colModified) {
			ZDBPackageAccessUtil.invokeInTransaction(callback -> {
				doModColProcess(req, objId, modColXml);
				return true;
			}, null);
		}
	}

	/**
	 * Wraps the field elements in a data root, logs them on the request, parses them and applies
	 * them as a table design change; an empty builder is a no-op.
	 */
	public static void doModColProcess(ZDBRequest req, Long objId , StringBuilder modColXml) throws Exception
	{
		if(modColXml.length() == 0) {
			return;
		}

		RequestLogUtil.addToAddtnlLogParams(req, "###Snapshot table column modification - Modified Columns XML for "+objId+" :" +  modColXml.toString()+"###");

		/* modifying columns of table */
		InputSource source = new InputSource(new StringReader("<data>"+modColXml.toString()+"</data>"));
	    Document doc = ZDBGeneralUtil.parseXMLFromRequest(source, "placeOfCall", req);
	    DesignViewController.modifyTable(req, null, System.currentTimeMillis(), objId, doc, true, true);

	}

	/**
	 * Lowercases each display name at index 3 so name comparisons ignore case.
	 */
	private static HashMap<Long, String> getLCVCIdVsColNameMap(
		HashMap<Long, Object[]> viewColInstVsColNameMap)
	{
		HashMap<Long, String> viewColInstVsColNameMapLC = new HashMap<Long, String>();
		for(Map.Entry<Long, Object[]> entry : viewColInstVsColNameMap.entrySet()) {
			viewColInstVsColNameMapLC.put(entry.getKey(), ((String)entry.getValue()[3]).toLowerCase());
		}
		return viewColInstVsColNameMapLC;
	}

	/**
	 * Close failures are printed and swallowed, so this never throws and tolerates null.
	 */
	public static void closeWriter(Writer w)
	{
		try {
			if(w != null) {
				w.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds a calendar grid for the month prvMonth months from now (negative values go back) in
	 * the current user's time zone, with one row per day and the audit value placed on days of
	 * that month only.
	 */
	public static JSONObject getSnapshotHistory(Long snapshotId, int prvMonth) throws Exception{
		JSONObject jo = new JSONObject();

		TimeZone tz = TimeZone.getTimeZone(IAMUtil.getCurrentUser().getTimezone());
		Calendar c = GregorianCalendar.getInstance();
		c.setTimeZone(tz);
		// month_year is formatted from this shifted date even when snapshotId is null and no grid
		// is built.
		c.add(Calendar.MONTH, prvMonth);
		Date userDate = c.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("MMMMM yyyy");
		sdf.setTimeZone(tz);
		jo.put("month_year",sdf.format(userDate));
		JSONArray jsonArray = new JSONArray();
		if(snapshotId != null)
		{
			int month = c.get(Calendar.MONTH);
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
			c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
			c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
			c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));
			// Pushes the range end forward by SATURDAY - DAY_OF_WEEK days, e.g. a month ending on
			// Wednesday (4) gets three more days and ends on Saturday.
			c.add(Calendar.DATE,Calendar.SATURDAY-c.get(Calendar.DAY_OF_WEEK));
			Long to = c.getTimeInMillis();
			Date toDate = c.getTime();

			c.setTime(userDate);
			c.set(Calendar.DATE, c.getMinimum(Calendar.DATE));
			c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
			c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
			c.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
			c.set(Calendar.MILLISECOND, c.getMinimum(Calendar.MILLISECOND));
			// Moves back DAY_OF_WEEK days from the 1st at midnight, e.g. a month starting on
			// Wednesday (4) starts four days earlier on a Saturday; the loop adds a day before its
			// first row, so the grid opens on a Sunday.
			c.add(Calendar.DATE,-c.get(Calendar.DAY_OF_WEEK));
			Long from = c.getTimeInMillis();
			Date fromDate = c.getTime();
			// Zone offset in milliseconds at the range start, passed to the audit query with the
			// bounds.
			int offset = tz.getOffset(from);
			String snapshotHistoryQry = SQLQueryAPI.getSQLString("ZRGetSnapshotAudit", new Object[][] {
					{"SNAPSHOTIDS",new Long[]{snapshotId}},
					{"FROM",from},
					{"TO",to},
					{"OFFSET", offset}
				}, true);

			List<Object[]> data = SQLQueryAPI.getAsListOfArray(snapshotHistoryQry, new RptSQLAdapter(snapshotId));
			LinkedHashMap<Date, JSONArray> map=new LinkedHashMap<Date, JSONArray>();
			sdf.applyPattern("dd MMM yyyy|EEE");
			int dayCount = 1;
			int week = 1;
			// Each day gets [week label, date or null, weekday, 0 or null]; days outside the
			// target month carry nulls, and the week label advances after every seventh row.
			while(fromDate.before(toDate)) {
				c.add(Calendar.DATE, 1);
				fromDate = c.getTime();
				int rMonth = c.get(Calendar.MONTH);
				String[] dateStrArr = sdf.format(fromDate).split("\\|");
				JSONArray jsArr = new JSONArray();
				jsArr.put("W"+week);
				jsArr.put(rMonth == month ? dateStrArr[0] : JSONObject.NULL);
				jsArr.put(dateStrArr[1]);
				jsArr.put(rMonth == month ? 0 : JSONObject.NULL) ;
				map.put(fromDate, jsArr);
				if(dayCount%7==0)
				{
					week++;
				}
				dayCount++;
			}
			for (Object[] arr : data) {
				String dateStr = (String) arr[0];
				// Audit dates are parsed at midnight in the user's zone, the same instants used as
				// grid keys, so a row matches its day only when the date lies in the target month.
				sdf.applyPattern("dd MMM yyyy");
				Date date = sdf.parse(dateStr);
				c.setTime(date);
				int rMonth = c.get(Calendar.MONTH);
				if(map.containsKey(date) && rMonth == month){
					JSONArray jsArr = map.get(date);
					// Index 3 replaces the 0 placeholder with the audit value for that day.
					jsArr.put(3, arr[1]);
					map.put(date, jsArr);
				}
			}

			jsonArray = new JSONArray(map.values());
		}
		jo.put("data", jsonArray);

		return jo;
	}


	/**
	 * Lists all audit runs of one day, dateStr in "dd MMM yyyy" read in the user's time zone,
	 * bounded from 00:00:00.000 to 23:59:59.999.
	 */
	public static JSONObject getSnapshotHistoryByDate(Long snapshotId, String dateStr, ZDBRequest req) throws Exception
	{
		JSONObject jo = new JSONObject();
		jo.put("date", dateStr);
		TimeZone tz = TimeZone.getTimeZone(IAMUtil.getCurrentUser().getTimezone());
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
		Calendar c = GregorianCalendar.getInstance();
		sdf.setTimeZone(tz);
		c.setTimeZone(tz);
		c.setTime(sdf.parse(dateStr));
		c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
		c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
		c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));
		Long to = c.getTimeInMillis();

		// Clearing the time fields on the same calendar gives the start of the same day, reusing
		// the parsed date.
		c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
		c.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
		c.set(Calendar.MILLISECOND, c.getMinimum(Calendar.MILLISECOND));
		Long from = c.getTimeInMillis();
		int offset = tz.getOffset(from);

		String snapshotHistoryByDateQry = SQLQueryAPI.getSQLString("ZRGetSnapshotAuditByDate", new Object[][] {
				{"SNAPSHOTIDS",new Long[]{snapshotId}},
				{"FROM",from},
				{"TO",to},
				{"OFFSET", offset}
			}, true);

		List<Object[]> data = SQLQueryAPI.getAsListOfArray(snapshotHistoryByDateQry, new RptSQLAdapter(snapshotId));
		JSONArray jsonArr = new JSONArray();
		int success = 0;
		for (Object[] row : data)
		{
			JSONObject rowJson = new JSONObject();
			rowJson.put("auditid", String.valueOf(row[0]));
			rowJson.put("snapshotid", String.valueOf(row[1]));
			rowJson.put("exestarttime", String.valueOf(row[2]));
			rowJson.put("exeendtime", String.valueOf(row[3]));
			// Only status 1 counts as success; failure is the remainder, so in-progress statuses
			// 0, 3 and 4 are counted there too.
			int runStatus = (int) row[4];
			if(runStatus == 1)
			{
				success++;
			}
			rowJson.put("status", String.valueOf(runStatus));
			rowJson.put("status_str", getRunStatusStr((int) row[4], req));
			rowJson.put("totalcols", String.valueOf(row[5]));
			rowJson.put("totalrows", String.valueOf(row[6]));
			rowJson.put("errorreport", String.valueOf(row[7]));
			jsonArr.put(rowJson);
		}
		jo.put("history", jsonArr);
		jo.put("success", success);
		// failure is omitted when every run succeeded or no runs exist, instead of being written
		// as 0.
		if(jsonArr.length()-success > 0)
		{
			jo.put("failure", jsonArr.length()-success);
		}

		return jo;
	}


	public static boolean isSnapshotEnabled(long ownerZuid) throws Exception
	{
		return ZDBGlobalSettings.isNewImplmn(ownerZuid, "conn.snapshot.enabled.users");
	}

	/**
	 * Uses the user or system property value, defaulting to "5"; a non-numeric value makes
	 * parseInt throw.
	 */
	public static int getMaxFailureCount(ZDBRequest req) throws Exception
	{
		String property = "conn.snapshot.max.failure.count";
		return Integer.parseInt(ConnectorUtil.getUserPropValueIfNotPresentSysProp(req,property,"5"));
	}

	/**
	 * Formatting applies unless the user is in the skip-format list.
	 */
	public static boolean applyFormat(long zuId)
	{
		return !(ZDBGlobalSettings.isNewImplmn(zuId, "conn.snapshot.skip.format.zuid"));
	}

	/**
	 * Builds serverAlias + context + "/workspace/{dbId}/view/{objId}".
	 */
	public static String getDBObjURL(ZDBRequest req, long dbId, long objId) throws Exception
	{
		ZDBDomainMap dm = req.getDomainMap();
		String serverURL = dm.getServerAliasURL(req);
		return serverURL+req.getReportsContextName()+"/workspace/"+dbId+"/view/"+objId;
	}

	public static String getHelpLink(ZDBRequest req) throws Exception
	{
		return I18NAPI.getValForRequest(req, "zrpt.links.js.snapshothelp");
	}

	/**
	 * Throws SNAPSHOT_COUNT_EXCEED when snapshots are not enabled for the owner; otherwise checks
	 * the owner-level allowance for count, then the DB-level limit for one schedule.
	 */
	public static void checkIfUserCanCreateSnapshot(final ZDBRequest req, final long ownerZuid,int count,Long dbId) throws Exception
	{
		boolean isEnabled = isSnapshotEnabled(ownerZuid);
		if(isEnabled)
		{
			ZDBPaymentAPI.isNewSnapshotSchAllowed(ownerZuid, true, count, req, 0);

			// The per-DB check runs only when dbId is given, the feature is on and the DB is
			// migrated and has limits enabled.
			if(dbId != null && ZRDBUserUtil.isDBResourceLimitFeatureEnabled() && ZRDBUserUtil.isDbResourceMigrated(req, dbId))
			{
				if(ZRDBUserUtil.isDBResourceLimitEnableForDb(req, dbId)) {
					ZRDBUserUtil.checkAndThrowIfDBSnapshotSchCountExceed(1, true, dbId, req);
				}
			}
		}
		else
		{
			throw new ZDBException(SNAPSHOT_COUNT_EXCEED);
		}
	}

	/**
	 * Adds one fixed "Snapshot" entry to connectors when the DB has any snapshot with status 1 or
	 * 2, and adds nothing otherwise.
	 */
	public static void getSnapshotDetsInDBForDataSrcListing(Long dbId,JSONObject connectors, ZDBRequest req) throws Exception
	{
		ArrayList<Long> snapshotIds = getSnapshotIdsForDB(dbId, new Integer[] {1, 2});
		if(snapshotIds.isEmpty()) { return; }
		JSONObject conn = new JSONObject();
		String helpLink = I18NAPI.getValForRequest(req, "zrpt.links.js.snapshothelp");
		conn.put("conndbid",2001);
		conn.put("dbid",dbId);
		conn.put("service","Snapshot");
		conn.put("connname", I18NAPI.getValForRequest(req,"zrpt.common.js.snapshots"));
		conn.put("failurecount",0);
		conn.put("syncnowcount",0);
		conn.put("helplink", helpLink);
		conn.put("isSnapshot",true);
		conn.put("isauthreq",false);
		conn.put("isDisconnected",false);
		conn.put("ismodstatusreq",false);
		conn.put("hasextrainfo",false);
		conn.put("nextschtime","-NA-");
		conn.put("timezone","");
		conn.put("schtype", I18NAPI.getValForRequest(req, "zrpt.common.pricing.backup.js.not_sch"));
		conn.put("issyncnowavbl",false);
		conn.put("delconn",false);
		conn.put("maxsyncnowcount",0);
		conn.put("isretryinitavbl",false);
		conn.put("isdailysch",false);
		// The only per-user field; every other value in the entry is fixed or localized text.
		conn.put("issuperadmin",ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req));
		conn.put("istimezonereq",false);
		conn.put("iscleanupavbl",false);
		conn.put("isconncleanupallowed",false);
		conn.put("isNotInteg",true);
		conn.put("lastfetchtime","");
		conn.put("issubnameavbl",false);
		conn.put("storedconnname","-NA-");
		conn.put("connnamemsg","");
		conn.put("isModSyncNeeded",false);
		conn.put("isModSummaryNeeded",false);
		conn.put("modEditNeeded",false);
		conn.put("status",0);
		conn.put("statusstr",I18NAPI.g(req, "zrpt.importutil.sch.notapplicable"));
		conn.put("isSyncNowAllowed",false);

		// Fixed key, so a repeat call replaces the earlier entry rather than adding another.
		connectors.put("Snapshot_2001",conn);
	}
}
