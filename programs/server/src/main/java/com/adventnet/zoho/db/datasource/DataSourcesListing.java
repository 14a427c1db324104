/*
 * Builds the JSON that describes each import connector of a database for the data sources page.
 * getConnectorDetsforDB loads the database's import rows through
 * getImportConnectorDetailsOfDatabase and groups them by connector key in
 * getConnectorDetsforDBAsMap. It then hands each group either to
 * updateCloudDBImportConnectorDetInDataSrcPage for cloud database connections, or to
 * getImportConnectorDetails with a ZR...CommonInfo object that matches the source kind. Each of
 * those writes one JSON object into the caller's connectors object, under a key built from a group
 * name and an id, carrying schedule, last fetch time, status and per-table entries in a modarr
 * array. Rows are positional Object arrays, so their column indexes must stay in step with the
 * named query ZRGetImportConnectorDetailsOfDatabase.
 */
package com.adventnet.zoho.db.datasource;

import com.adventnet.zoho.db.clouddb.CloudDBConstants;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZRMSAccessDatabaseAction;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.agent.ZRAgent;
import com.zoho.reports.agent.ZRAgentAPI;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; CLOUDSTORAGENAMES, FILETYPES and FILETYPEDISPLAYNAME come through
 * DataSourcesListingConstants.
 */
public class DataSourcesListing implements DataSourcesListingConstants {

	/**
	 * Fills connectors with one entry per grouped connector key. The SCHEDULETIMEZONE request
	 * attribute is set once before the loop, from the time zone of the email resolved for dbId, so
	 * it is already present while each entry is built.
	 */
	public static void getConnectorDetsforDB(Long dbId, JSONObject connectors, ZDBRequest req) throws Exception {
	    HashMap<String, ArrayList<Object[]>> connectorsMap = getConnectorDetsforDBAsMap(dbId);
		Iterator<String> keys = connectorsMap.keySet().iterator();
		String userTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromDBID(dbId, req, true));
		req.setAttribute("SCHEDULETIMEZONE", userTimeZone);
		while (keys.hasNext()) {
			String key = keys.next();
			ArrayList<Object[]> tableDetails = connectorsMap.get(key);
			// Branch order matters because matching uses contains on keys built in
			// getConnectorDetsforDBAsMap. Example: CLOUDDATABASE_42 yields connection id 42 from
			// the part after the first underscore. Keys that match no branch are skipped without
			// an entry.
			if (key.contains("CLOUDDATABASE")) {
				Long connectionId = Long.parseLong(key.split("_")[1]);
				updateCloudDBImportConnectorDetInDataSrcPage(tableDetails, connectionId, connectors, dbId, req);
				continue;
			} else if (key.contains("WEB")) {
				// Web keys look like 101_WEB; getImportConnectorDetails later parses the part of
				// conName before the underscore as an OBJID.
				getImportConnectorDetails(tableDetails, connectors, dbId, req, new ZRWebImportCommonInfo(key));
			} else if ("LOCALDRIVE".equals(key)) {
				// Every local drive row shares the single LOCALDRIVE key, so one entry covers all
				// of them.
				getImportConnectorDetails(tableDetails, connectors, dbId, req, new ZRLocalDriveImportCommonInfo(key));
			} else if (key.contains("FTP")) {
				getImportConnectorDetails(tableDetails, connectors, dbId, req, new ZRFTPImportCommonInfo(key));
			} else if (key.contains("Cloud Storage")) {
				getImportConnectorDetails(tableDetails, connectors, dbId, req, new ZRCloudStorageImportCommonInfo(key));
			} else if (key.contains("WORKBOOK")) {
				// WORKBOOK_<id> and MSACCESS_<id> keys carry the workbook or Access database id
				// after the underscore, and that id becomes the connector id.
				Long workbookid = Long.parseLong(key.split("_")[1]);
				getImportConnectorDetails(tableDetails, connectors, dbId, req,new ZRMultiTableImportCommonInfo(workbookid));
			} else if (key.contains("MSACCESS")) {
				Long accessDbId = Long.parseLong(key.split("_")[1]);
				getImportConnectorDetails(tableDetails, connectors, dbId, req,new ZRMSAccessSBImportCommonInfo(accessDbId));
			}
		}
	}
	
	
	/**
	 * Groups rows by connector key, checking in this priority: workbook id (column 15), Access
	 * database id (column 21), then the source in column 0. Example: a WEB row with column 2 = 101
	 * and a column 1 type not in CLOUDSTORAGENAMES gets key 101_WEB, while a cloud storage type
	 * gets 101_Cloud Storage. Rows with equal keys are appended to one list in query order; the
	 * HashMap gives no order over keys.
	 */
	public static HashMap<String, ArrayList<Object[]>> getConnectorDetsforDBAsMap(Long dbId) throws Exception {
		HashMap<String, ArrayList<Object[]>> connectorsMap = new HashMap<String, ArrayList<Object[]>>();
		ArrayList<Object[]> connectorsList = getImportConnectorDetailsOfDatabase(dbId);
		for (Object[] importConnectors : connectorsList) {
			String source = (String) importConnectors[0];
			String connectorName = importConnectors[2].toString();
			Long workBookID = (Long) importConnectors[15];
			Long accessDbId = (Long) importConnectors[21];
			String fileType = (String) importConnectors[1];
			// A workbook or Access id wins over the source, so such rows are grouped per workbook
			// or database whatever their column 0 says.
			if (workBookID != null) {
				connectorName = "WORKBOOK_" + workBookID.toString();
			} else if (accessDbId != null) {
				connectorName = "MSACCESS_" + accessDbId.toString();
			}else if ("WEB".equals(source) && CLOUDSTORAGENAMES.contains(fileType)) {
				connectorName = connectorName + "_" + "Cloud Storage";
			} else if("WEB".equals(source)) {
				connectorName = connectorName + "_WEB";
			} else if("LOCALDRIVE".equals(source)) {
				// All local drive rows collapse onto one key regardless of their column 2 value.
				connectorName = "LOCALDRIVE";
			} else if("FTP".equals(source)) {
				connectorName = connectorName + "_FTP";
			} else if("CLOUDDATABASE".equals(source) && importConnectors[20] != null) {
				connectorName = "CLOUDDATABASE_"+importConnectors[10];
			}
			ArrayList<Object[]> connectorDet = connectorsMap.get(connectorName);
			if(connectorDet == null) {
				connectorDet = new ArrayList<Object[]>();
				connectorsMap.put(connectorName, connectorDet);
			}
			connectorDet.add(importConnectors);
		}
		return connectorsMap;
	}

	
	/**
	 * Runs the named query for dbId and decrypts columns 4, 13, 14 and 19 of each row in place
	 * with EARUtil.decrypt, so callers read plain values. The returned list holds the same arrays
	 * the query produced.
	 */
	public static ArrayList<Object[]> getImportConnectorDetailsOfDatabase(Long dbId) throws Exception { 
		String sql = SQLQueryAPI.getSQLString("ZRGetImportConnectorDetailsOfDatabase", new Object[][]{{"DBID",dbId}}); 
		ArrayList<Object[]> lists = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));//NO I18N
		ArrayList<Object[]> decryptedObjs = new ArrayList<Object[]>();
		for (Object[] curObj : lists) {
			curObj[4] =  EARUtil.decrypt(curObj[4]);
			curObj[13] =  EARUtil.decrypt(curObj[13]);
			curObj[14] =  EARUtil.decrypt(curObj[14]);
			curObj[19] =  EARUtil.decrypt(curObj[19]);
			decryptedObjs.add(curObj);
		}
		return decryptedObjs;
	}

	/**
	 * Builds the entry for one cloud database connection: connection-level values come from the
	 * getCloudDBDataSourceDetails array, and per-table values come from the tableDetails rows. The
	 * (int) casts unbox Integer elements, so indexes 2, 3, 16 and 18 of the details and column 17
	 * of each row must hold non-null Integers. The entry is stored under clouddb_<connectionId>.
	 */
	@SuppressWarnings("unchecked")
	public static void updateCloudDBImportConnectorDetInDataSrcPage(ArrayList<Object[]> tableDetails, Long connectionId, JSONObject connectors, Long dbId, ZDBRequest req) throws Exception {
		Object[] cloudDBConnectorDets =  ZRCloudDBAPI.getCloudDBDataSourceDetails(connectionId);
		JSONObject conn = new JSONObject();
		conn.put("isNotCloudDBIntegConnector", false);
		conn.put("isNotInteg",false);
		conn.put("conndbid", connectionId);
		conn.put("dbid", dbId);
		conn.put("service", "clouddb");
		String name = ZRCloudDBAPI.constructCloudServiceNameForUI(cloudDBConnectorDets);
		// A value of 6 at index 2 adds agent details, looked up through the agent id at index 20
		// for its display name and status.
		if(((int)cloudDBConnectorDets[2]) == 6) {
			conn.put("isAgentDetailNeeded", true);
			conn.put("agentNameLabel", I18NAPI.getValForRequest(req, "zrpt.conn.js.agentName"));
			ZRAgent agent = ZRAgentAPI.getAgentObj((Long)cloudDBConnectorDets[20]);
			conn.put("agentName", agent.getDisplayName());
			conn.put("agentStatusLabel", I18NAPI.getValForRequest(req, "zrpt.conn.agentStatus"));
			conn.put("agentStatus", agent.getDisplayStatus());
		}

		// Indexes 2 and 3 select the help text key; see getHelpLinkForCloudDB.
		String helpLink = getHelpLinkForCloudDB((int)cloudDBConnectorDets[2], (int)cloudDBConnectorDets[3], req);
		conn.put("connname", name);
		conn.put("failurecount", (int)cloudDBConnectorDets[16]);
		conn.put("syncnowcount", (int)cloudDBConnectorDets[18]);
		conn.put("helplink", helpLink);
		conn.put("isCloudDBSrc", true);
		conn.put("isauthreq", false);
		conn.put("isDisconnected",false);
		conn.put("ismodstatusreq", true);
		conn.put("hasextrainfo", true);
		// The schedule is keyed by index 0 of the details; the scheduler's Not Applicable text is
		// shown as a dash.
		String nextSchTime = ZDBSchedulerUtil.getNextScheduleTime("CLOUDDB_IMP_SCHEDULE_DETAILS", cloudDBConnectorDets[0].toString(), req);
		if(nextSchTime.equals("Not Applicable")) {
			nextSchTime = "-";
		}
		conn.put("nextschtime", nextSchTime);
		conn.put("nextschtime", nextSchTime);
		// With a schedule, its stored time zone is used, falling back to the user's zone from the
		// request's ZUID when none is stored. Its short display name, such as IST for Asia/Kolkata
		// in an English locale, goes into the schedule label. Without a schedule, the user's zone
		// and a not-scheduled label are used.
		Object[] schdet = ZDBImportSchedule.getScheduleType((Long)cloudDBConnectorDets[0], "CLOUDDB_IMP_SCHEDULE_DETAILS");
		String schType = null;
		String scheduleTimeZone = null;
		long zuId = req.getZUID();
		if(schdet != null) {
			scheduleTimeZone = ZDBImportSchedule.getScheduleTimeZone((Long)cloudDBConnectorDets[0], "CLOUDDB_IMP_SCHEDULE_DETAILS");
			if(scheduleTimeZone == null) {
				scheduleTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
			}
			// An unrecognised zone ID makes TimeZone.getTimeZone return GMT.
			TimeZone sch_tz = TimeZone.getTimeZone(scheduleTimeZone);
			String displayTimeZone = sch_tz.getDisplayName(false, TimeZone.SHORT);
			schType = ZDBImportSchedule.getSchedulerName(schdet, req, displayTimeZone);
		}
		else {
			String userTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
			scheduleTimeZone = userTimeZone;
			schType =  I18NAPI.getValForRequest(req, "zrpt.common.pricing.backup.js.not_sch");
		}
		conn.put("timezone", scheduleTimeZone);
		conn.put("schtype",schType);
		conn.put("issyncnowavbl", true);
		conn.put("delconn",true);
		conn.put("maxsyncnowcount", 5);
		conn.put("isretryinitavbl",true);
		conn.put("isdailysch",true);
		conn.put("issuperadmin",ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req));
		conn.put("isworkspaceadmin",ZDBSecurityAPI.isDBOwner(dbId, req));
		conn.put("istimezonereq", false);
		conn.put("iscleanupavbl", false);
		conn.put("isconncleanupallowed", false);
		// The connection's last fetch is index 19, in epoch milliseconds, and is formatted in the
		// schedule zone chosen above; null is shown as a dash.
		Long lastFetch = (Long)cloudDBConnectorDets[19];
		String dbLastFetchTime = null;
		if(lastFetch != null) {
			Date d = new Date(lastFetch);
			dbLastFetchTime = ConnectorUtil.getDateTimeStrWithTimeZone(d, scheduleTimeZone);
		} else {
			dbLastFetchTime = "-";
		}
		conn.put("lastfetchtime", dbLastFetchTime);
		conn.put("issubnameavbl", true);
		conn.put("storedconnname", ZRCloudDBAPI.constructDBNameForUI(cloudDBConnectorDets));
		conn.put("connnamemsg",I18NAPI.g(req, "zrpt.databasedata.database.name"));	
		conn.put("isModSyncNeeded", true);
		conn.put("isModSummaryNeeded", true);
		conn.put("modEditNeeded", true);
		DateFormat df = DateFormat.getDateTimeInstance();
		JSONArray arr = new JSONArray();
		List status = new ArrayList();
		// One modarr entry per table row. Column 13 is the decrypted source table, and a null
		// value is shown with the custom query label. Column 17 is a status code whose message key
		// comes from MODSTATUSMESSAGE.
		for(Object[] tableDet : tableDetails) {
			JSONObject modObj = new JSONObject();
			modObj.put("modname", (String)tableDet[3]);
			String srcTblName = (String)tableDet[13];
			if(srcTblName == null) {
				srcTblName =  "-- "+I18NAPI.g(req,"zrpt.databasedata.selecttable.customquery")+ " --";
			}
			modObj.put("modsrcname", srcTblName);
			String srcSchName = (String)tableDet[19];
			modObj.put("modschname", srcSchName);
			Long tablLastFetch = (Long) tableDet[16];
			String tablLastFetchStr = null;
			if(tablLastFetch == null) {
				tablLastFetchStr = "-";
			} else {
				Date d1 = new Date((Long)tableDet[16]);
				tablLastFetchStr = ConnectorUtil.getDateTimeStrWithTimeZone(d1, scheduleTimeZone);
			}
			modObj.put("modlftime", tablLastFetchStr);// No I18N
			modObj.put("modstatus", I18NAPI.g(req, CloudDBConstants.MODSTATUSMESSAGE.get((int)tableDet[17])));
			// The codes are collected for setStatusAndStatusMsg below.
			status.add((Integer)tableDet[17]);
			modObj.put("objId", tableDet[2].toString());
			arr.put(modObj);
		}
		conn.put("modarr", arr);
		// Defaults are set first: status 3, a not-applicable message and no sync now.
		// setStatusAndStatusMsg then receives conn together with the collected codes.
		conn.put("status",3);
		conn.put("statusstr",I18NAPI.g(req, "zrpt.importutil.sch.notapplicable"));
		conn.put("isSyncNowAllowed",false);// to hide syncnowbutton
		ZRCloudDBAPI.setStatusAndStatusMsg(conn, status, req);
		connectors.put("clouddb"+"_"+connectionId, conn);
	}
	
	/**
	 * Builds the entry for one connector other than a cloud database, using tableDetails as its
	 * rows. Flags come from connectorInfo. Schedule lookups use WORKBOOKID or MSACCESSDBID with
	 * the connector id for the two multi-table kinds, nothing for local drive, and OBJID with the
	 * numeric prefix of conName otherwise. Several connDet keys are rewritten inside the row loop,
	 * so for those the last row's value is what remains.
	 */
	public static void getImportConnectorDetails(ArrayList<Object[]> tableDetails, JSONObject connectors, Long dbId, ZDBRequest req,ZRDataSourcesImportCommonInfo connectorInfo) throws Exception {
		JSONObject connDet = new JSONObject();
		connDet.put("dbid",dbId); //NO I18N
		boolean moduleSubNameNeeded = connectorInfo.moduleSubNameNeeded();
		connDet.put("isNotCloudDBIntegConnector", connectorInfo.isNotCloudDBIntegConnector());
		connDet.put("isNotInteg", connectorInfo.isNotInteg());
		connDet.put("conndbid", connectorInfo.getConnectorInfoId());
		connDet.put("service", connectorInfo.getGroupName());
		connDet.put("connname", connectorInfo.getConnectorDispName());
		connDet.put("helplink", connectorInfo.getHelpLink(req));
		connDet.put("isCloudDBSrc", connectorInfo.isCloudDBSrc());
		connDet.put("isauthreq", connectorInfo.isAuthReq());
		connDet.put("isDisconnected",connectorInfo.isDisConnected());
		connDet.put("ismodstatusreq", connectorInfo.ismodstatusreq());
		connDet.put("isRefetchDataAvailable", connectorInfo.isRefetchDataAvailable());
		connDet.put("hasextrainfo", connectorInfo.hasextrainfo());
		connDet.put("issyncnowavbl", connectorInfo.issyncnowavbl());
		connDet.put("isretryinitavbl",connectorInfo.isretryinitavbl());
		connDet.put("delconn",connectorInfo.delconn());
		connDet.put("issuperadmin",connectorInfo.issuperadmin(dbId, req));
		connDet.put("issubnameavbl", connectorInfo.issubnameavbl());
		connDet.put("isModSyncNeeded",connectorInfo.isModSyncNeeded());
		connDet.put("isModSummaryNeeded",connectorInfo.isModSummaryNeeded());
		connDet.put("modEditNeeded",connectorInfo.modEditNeeded());
		connDet.put("moduleSubNameNeeded",connectorInfo.moduleSubNameNeeded());
		connDet.put("iscleanupavbl", connectorInfo.isCleanupavbl());
		connDet.put("isconncleanupallowed", connectorInfo.isConncleanupallowed());
		// Next schedule time depends on the kind; the sync now limit of 5 and the sync now count
		// are only reported for the two multi-table kinds.
		if(connectorInfo instanceof ZRMultiTableImportCommonInfo) {
			String nextSchTime = ZDBSchedulerUtil.getNextScheduleTime("WORKBOOKID", connectorInfo.getConnectorInfoId().toString(), req);
			connDet.put("connnamemsg",I18NAPI.g(req, "zrpt.databasedata.database.name"));
			Integer syncNowCount=(Integer)SQLQueryAPI.getFirstValue("ZRMultiTableGetSyncNowCount", new Object[][]{{"WORKBOOKID",connectorInfo.getConnectorInfoId()}}, new RptSQLAdapter(connectorInfo.getConnectorInfoId()));// No I18N
			connDet.put("syncnowcount", syncNowCount);
			connDet.put("maxsyncnowcount",5);
			connDet.put("nextschtime", nextSchTime);
			connDet.put("tablename", ((ZRMultiTableImportCommonInfo)connectorInfo).getWorkBookDispName());// No I18N
		} else if(connectorInfo instanceof ZRMSAccessSBImportCommonInfo) {
			String nextSchTime = ZDBSchedulerUtil.getNextScheduleTime("MSACCESSDBID", connectorInfo.getConnectorInfoId().toString(), req);
			connDet.put("connnamemsg",I18NAPI.g(req, "zrpt.databasedata.database.name"));
			Integer syncNowCount=(Integer)SQLQueryAPI.getFirstValue("ZRMsAccessGetSyncNowCount", new Object[][]{{"MSACCESSDBID",connectorInfo.getConnectorInfoId()}}, new RptSQLAdapter(connectorInfo.getConnectorInfoId()));// No I18N
			connDet.put("syncnowcount", syncNowCount);
			connDet.put("maxsyncnowcount",5); //NO I18N
			connDet.put("nextschtime", nextSchTime);
			String tableName = ((ZRMSAccessSBImportCommonInfo)connectorInfo).getWorkBookDispName();
			String fileType = ((ZRMSAccessSBImportCommonInfo)connectorInfo).getFileType();
			// Statistical Access imports show the part after the first dash, so Sales-Q1 becomes
			// Statistical -Q1; a name with no dash throws ArrayIndexOutOfBoundsException here.
			if(fileType.equals("STATISTICAL")) {
				String temp = tableName.split("-")[1];
				tableName = "Statistical -"+temp; //No I18N
			}
			connDet.put("tablename", tableName);// No I18N
		} else if(!(connectorInfo instanceof ZRLocalDriveImportCommonInfo)) { //LocalDrive has no next scheduled time
			// A conName such as 101_WEB gives OBJID 101.
			String nextSchTime = ZDBSchedulerUtil.getNextScheduleTime("OBJID", connectorInfo.conName.split("_")[0], req);
			connDet.put("nextschtime", nextSchTime);
		}
		connDet.put("isMultiTable", connectorInfo instanceof ZRMultiTableImportCommonInfo || connectorInfo instanceof ZRMSAccessSBImportCommonInfo);
		
		Object[] schdet = null;
		String schType = null;
		String scheduleTimeZone = null;
		long zuId = req.getZUID();
		// Same schedule and time zone choice as for cloud databases. Local drive never has a
		// schedule. The last branch parses the conName prefix as a Long, so the LOCALDRIVE key
		// must not reach it.
		if(connectorInfo instanceof ZRMultiTableImportCommonInfo) {
			schdet = ZDBImportSchedule.getScheduleType(connectorInfo.getConnectorInfoId(),"WORKBOOKID");
			if(schdet != null) {
				scheduleTimeZone = ZDBImportSchedule.getScheduleTimeZone(connectorInfo.getConnectorInfoId(), "WORKBOOKID");
				if(scheduleTimeZone == null) {
					scheduleTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
				}
				TimeZone sch_tz = TimeZone.getTimeZone(scheduleTimeZone);
				String displayTimeZone = sch_tz.getDisplayName(false, TimeZone.SHORT);
				schType = ZDBImportSchedule.getSchedulerName(schdet, req, displayTimeZone);
			}
			else {
				String userTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
				scheduleTimeZone = userTimeZone;
				schType =  I18NAPI.getValForRequest(req, "zrpt.common.pricing.backup.js.not_sch");
			}
		} else if(connectorInfo instanceof ZRMSAccessSBImportCommonInfo) {
			schdet = ZDBImportSchedule.getScheduleType(connectorInfo.getConnectorInfoId(),"MSACCESSDBID");
			if(schdet != null) {
				scheduleTimeZone = ZDBImportSchedule.getScheduleTimeZone(connectorInfo.getConnectorInfoId(), "MSACCESSDBID");
				if(scheduleTimeZone == null) {
					scheduleTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
				}
				TimeZone sch_tz = TimeZone.getTimeZone(scheduleTimeZone);
				String displayTimeZone = sch_tz.getDisplayName(false, TimeZone.SHORT);
				schType = ZDBImportSchedule.getSchedulerName(schdet, req, displayTimeZone);
			}
			else {
				String userTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
				scheduleTimeZone = userTimeZone;
				schType =  I18NAPI.getValForRequest(req, "zrpt.common.pricing.backup.js.not_sch");
			}
		}
		else if(connectorInfo instanceof ZRLocalDriveImportCommonInfo) {
			String userTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
			scheduleTimeZone = userTimeZone;
			schType =  I18NAPI.getValForRequest(req, "zrpt.common.pricing.backup.js.not_sch");
		}
		else {
			schdet = ZDBImportSchedule.getScheduleType(Long.parseLong(connectorInfo.conName.split("_")[0]), "OBJID");
			if(schdet == null) {
				String userTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
				scheduleTimeZone = userTimeZone;
				schType =  I18NAPI.getValForRequest(req, "zrpt.common.pricing.backup.js.not_sch");
			} else {
				scheduleTimeZone = ZDBImportSchedule.getScheduleTimeZone(Long.parseLong(connectorInfo.conName.split("_")[0]), "OBJID");
				if(scheduleTimeZone == null) {
					scheduleTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
				}
				TimeZone sch_tz = TimeZone.getTimeZone(scheduleTimeZone);
				String displayTimeZone = sch_tz.getDisplayName(false, TimeZone.SHORT);
				schType = ZDBImportSchedule.getSchedulerName(schdet, req, displayTimeZone);
			}
		}
		connDet.put("schtype",schType);
		
		
		// lastImportedModuleTime tracks the newest last-import time over all rows. It starts at
		// 1000 so that the 1001 default of a row with no report still wins. After the loop, 1001
		// means no import time is known and is shown as a dash.
		Long lastImportedModuleTime = 1000L;
		int impModStatus = 1;
		String statusStr = "";
		// userTimeZone is resolved from dbId's email, unlike the ZUID-based zone used for the
		// schedule above. It is the fallback zone for per-table times and the zone of the
		// connector's last fetch and token expiry.
		String userTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromDBID(dbId, req, true));
		DateFormat df = DateFormat.getDateTimeInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy hh:mm:ss a z");
		JSONArray arr = new JSONArray();
		List status = new ArrayList();
		// Multi-table kinds have a single sync status. Codes 1 and 0 count as a sync in progress
		// at connector level, so sync now is switched off here, and again after the loop because
		// that value is rewritten there.
		if(connectorInfo instanceof ZRMultiTableImportCommonInfo) {
			Integer impStatus =(Integer)SQLQueryAPI.getFirstValue("ZRMultiTableGetSyncStatus", new Object[][]{{"WORKBOOKID",connectorInfo.getConnectorInfoId()}}, new RptSQLAdapter(connectorInfo.getConnectorInfoId()));// No I18N
			connDet.put("status",impStatus);
			status.add(impStatus);
			if(status.contains(1) || status.contains(0)){
				connDet.put("isSyncNowAllowed",false);
			}
		} else if(connectorInfo instanceof ZRMSAccessSBImportCommonInfo) {
			Integer impStatus =(Integer)SQLQueryAPI.getFirstValue("ZRMsAccessGetSyncStatus", new Object[][]{{"MSACCESSDBID",connectorInfo.getConnectorInfoId()}}, new RptSQLAdapter(connectorInfo.getConnectorInfoId()));// No I18N
			connDet.put("status",impStatus);
			status.add(impStatus);
			if(status.contains(1) || status.contains(0)){
				connDet.put("isSyncNowAllowed",false);
			}
		}
		// isinitialFetch is true when the second element of the Access sync details is null; each
		// table then keeps the not-known time text, though its row counts are still read.
		boolean isinitialFetch =false;
		if(connectorInfo instanceof ZRMSAccessSBImportCommonInfo){
			Object[] syncDetails = ZRMSAccessDatabaseAction.getSyncDetails(((ZRMSAccessSBImportCommonInfo)connectorInfo).accessDbId);
			isinitialFetch = syncDetails[1]==null ? true : false;
		}
		for(Object[] tableDet : tableDetails) {
			JSONObject modObj = new JSONObject();
			modObj.put("modname", (String)tableDet[3]);
			// storedconnname and connnamemsg are rewritten per row, so the last row decides. When
			// no other case applies, column 4 is shown trimmed, with the full text as a tooltip.
			if(connectorInfo.issubnameavbl()){
				if(connectorInfo instanceof ZRMultiTableImportCommonInfo && !connectorInfo.issyncnowavbl()) {
					connDet.put("storedconnname", ((ZRMultiTableImportCommonInfo)connectorInfo).workbookname);
				}else if(connectorInfo instanceof ZRMSAccessSBImportCommonInfo && !connectorInfo.issyncnowavbl()) {
					connDet.put("storedconnname", ((ZRMSAccessSBImportCommonInfo)connectorInfo).accessdbname);
				} else if(((connectorInfo instanceof ZRMultiTableImportCommonInfo) || (connectorInfo instanceof ZRMSAccessSBImportCommonInfo)) && CLOUDSTORAGENAMES.contains(tableDet[1])) {
					connDet.put("storedconnname", (String)tableDet[6]);
				} else if(connectorInfo instanceof ZRCloudStorageImportCommonInfo) {
					connDet.put("storedconnname", (String)tableDet[6]);
				} else {
					String url = ZDBGeneralUtil.getTrimmedString(tableDet[4].toString(), 90, 80);
					connDet.put("storedconnname",url);
					connDet.put("storedconnnametip",(String)tableDet[4]);
				}
				connDet.put("connnamemsg","Source File Info");
				// Column 8 is preferred as the file type when it is listed in FILETYPES, else
				// column 1 is used; the display name map falls back to the raw type.
				String fileType = FILETYPES.contains(tableDet[8]) ? (String)tableDet[8] : (String)tableDet[1];
				connDet.put("fileType", FILETYPEDISPLAYNAME.get(fileType) != null ? FILETYPEDISPLAYNAME.get(fileType) : fileType);
			}
			// Connectors without per-module status are treated as single-table and show the table
			// name at connector level.
			if(!connectorInfo.ismodstatusreq()) {
				connDet.put("tablename",(String)tableDet[3]);
				connDet.put("singleTable",true);
				String fileType = FILETYPES.contains(tableDet[8]) ? (String)tableDet[8] : (String)tableDet[1];
				connDet.put("fileType", FILETYPEDISPLAYNAME.get(fileType) != null ? FILETYPEDISPLAYNAME.get(fileType) : fileType);
			}
			String VARIABLE_NAME =  "OBJID";
			Long varVal = (Long)tableDet[2];
			// Last import report for this table's object id from column 2. Index 1 is read as the
			// import time in milliseconds, 4 as total rows, 5 as successful rows, 6 as rows
			// imported with errors and 7 as failed rows.
			Object[] lastImportedDet = ZDBImportSchedule.getLastImportReport(varVal);
			// Times are formatted in the table's schedule zone, or in userTimeZone when it has
			// none.
			String timezone = ZDBImportSchedule.getScheduleTimeZone(varVal,VARIABLE_NAME);
			timezone = timezone != null ? timezone : userTimeZone;
			formatter.setTimeZone(java.util.TimeZone.getTimeZone(timezone));
			String lastImpTime = I18NAPI.getValForRequest(req, "zrpt.importutil.sch.notknown");
			Long lastImpTimeInMilliSec = 1001L;
			long successRows = 0,totRows=0,importedWithError=0,importfailed=0;
			if(lastImportedDet != null) {
				if(!isinitialFetch){
					lastImpTime = formatter.format(new Date((Long)lastImportedDet[1]));
				}
				lastImpTimeInMilliSec = (Long)lastImportedDet[1];
				successRows = Long.parseLong(lastImportedDet[5].toString());
				totRows = Long.parseLong(lastImportedDet[4].toString());
				importedWithError = Long.parseLong(lastImportedDet[6].toString());
				importfailed = Long.parseLong(lastImportedDet[7].toString());
			}

			int tempModStatus = 1;
			String tempStatusStr = "";
			// All four counts at -1 mark a run with no change, which counts as success.
			boolean noChange = (successRows==-1) && (totRows==-1) && (importedWithError==-1) && (importfailed==-1);
			// Status is chosen in this order: sync in progress, no report, success, partial
			// success, failed. Example: 100 of 100 rows with an empty column 8 gives success (1),
			// and 80 of 100 gives partial (2). 100 of 100 with a non-empty column 8 and zero error
			// and failed counts falls through to failed (3).
			if((connectorInfo instanceof ZRMultiTableImportCommonInfo) && (status.contains(1) || status.contains(0))) {
				tempStatusStr = CloudDBConstants.MODSTATUSMESSAGE.get(1);
				modObj.put("modstatus", I18NAPI.g(req, tempStatusStr));
				tempModStatus = 0; //inprogress
			} else if((connectorInfo instanceof ZRMSAccessSBImportCommonInfo && status.contains(1))){
				tempStatusStr = CloudDBConstants.MODSTATUSMESSAGE.get(1);
				modObj.put("modstatus", I18NAPI.g(req, tempStatusStr));
				tempModStatus = 0; //inprogress
			} else if(lastImportedDet == null) {
				tempStatusStr = "zrpt.importutil.sch.notapplicable";
				modObj.put("modstatus", I18NAPI.g(req, tempStatusStr));
				connDet.put("hideLastImpDetails",true);
				tempModStatus = 0;
			} else if(((successRows==totRows) && (lastImportedDet[8]==null || lastImportedDet[8].equals(""))) || noChange) {
				tempStatusStr = "zrpt.conn.js.modstatus.success";
				modObj.put("modstatus", I18NAPI.g(req, tempStatusStr));
				tempModStatus = 1; //success
			} else if(!(successRows<0) && (successRows<totRows) || importedWithError>0 || importfailed>0) {
				tempStatusStr = "zrpt.conn.js.modstatus.partialsuccess";
				modObj.put("modstatus", I18NAPI.g(req, tempStatusStr));
				tempModStatus = 2; //partialsuccess
			} else {
				tempStatusStr = "zrpt.conn.js.modstatus.failed";
				modObj.put("modstatus", I18NAPI.g(req, tempStatusStr));
				tempModStatus = 3; //failed
			}
			// For an Access database with status 0, each row of the view's in-progress query can
			// replace the message with the in-progress one. The last row decides, and
			// tempModStatus is left unchanged.
			if((connectorInfo instanceof ZRMSAccessSBImportCommonInfo) && status.contains(0)){
				String sql =SQLQueryAPI.getSQLString("GetSyncInProgressForView",new Object[][]{{"VIEWID",varVal}}); //NO I18N 
				List<Object[]> prevImpDetails = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(varVal));
				for(int i=0;i<prevImpDetails.size();i++){
					Integer impstatus = Integer.parseInt(prevImpDetails.get(i)[0].toString());
					if(impstatus.equals(1)|| impstatus.equals(0)){
						tempStatusStr = CloudDBConstants.MODSTATUSMESSAGE.get(1);
						modObj.put("modstatus", I18NAPI.g(req, tempStatusStr));
					} else {
						modObj.put("modstatus", I18NAPI.g(req, tempStatusStr));
					}
				}
			}
			// Keeps the status of the table with the latest import. Example: for rows at 1001 (no
			// report) and 5000, the second wins; a first row without a report already beats the
			// starting 1000.
			if(lastImportedModuleTime < lastImpTimeInMilliSec){
				lastImportedModuleTime = lastImpTimeInMilliSec;
				impModStatus = tempModStatus;
				statusStr = tempStatusStr;
			}
			String fileType = (String)tableDet[1];
			// Rewritten per row, so the last row's source decides; canScheduleImport must return 2
			// for edit sync to show.
			connDet.put("iseditsyncavailable", ZDBImportSchedule.canScheduleImport((String) tableDet[0], "true") == 2);// NO I18N
			String url = (String) tableDet[4];
			// After the loop, the shared connectorInfo holds the last row's file type.
			connectorInfo.setFileType(fileType);
			// ONEDRIVE_OFFICE365 counts as a cloud drive but has no case in the switch, so its
			// reauth flag stays false.
			boolean isFromCloudDrive = "GSHEET".equals(fileType) || "DROPBOX".equals(fileType) || "BOX".equals(fileType) || "ONEDRIVE".equals(fileType) || "ONEDRIVE_OFFICE365".equals(fileType) || "GOOGLE_TEAMDRIVE".equals(fileType);
			boolean isReauthEnabled = false;
			if(isFromCloudDrive) {
				switch(fileType) {
					case "GSHEET" :
						isReauthEnabled =  ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zdb.clouddrive.google.reauth.enable");
						break;
					case "ONEDRIVE" :
						isReauthEnabled =  ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zdb.clouddrive.onedrive.reauth.enable");
						break;
					case "DROPBOX" :
						isReauthEnabled =  ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zdb.clouddrive.dropbox.reauth.enable");
						break;
					case "BOX" :
						isReauthEnabled =  ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zdb.clouddrive.box.reauth.enable");
						break;
					case "GOOGLE_TEAMDRIVE":
						isReauthEnabled =  ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zdb.clouddrive.teamdrive.reauth.enable");
						break;
						
				}
				connDet.put("fromCloudDriveSource", fileType);
			}
			connDet.put("connReAuthCloudDrive", isReauthEnabled);
			// A non-null false in column 25 turns off refetch and edit sync for the whole
			// connector, but only when connectorInfo offers refetch.
			if(tableDet[25] !=null && !(Boolean.valueOf(tableDet[25].toString())) && connectorInfo.isRefetchDataAvailable()){
				connDet.put("isRefetchDataAvailable",false);
				connDet.put("iseditsyncavailable", false);
			} 
			modObj.put("modlftime", lastImpTime);//No I18N
			modObj.put("objId", varVal.toString());
			modObj.put("location", connectorInfo.getLocation((String)tableDet[0]));
			// Column 9 is the auth kind: 0 means none, and 1 to 6 each pick a label. For kind 3,
			// column 26 picks the grant label and column 24, when non-zero, is the token expiry in
			// milliseconds. Other non-zero values set isAuthenticatedSource without an authType,
			// and the casts need non-null Integers.
			if((int)tableDet[9] != 0) {
				connDet.put("isAuthenticatedSource", true);
				switch((int)tableDet[9]) {
				case 1:
					connDet.put("authType", I18NAPI.g(req,"zrpt.common.url.httpbasic"));
					break;
				case 2:
					connDet.put("authType", I18NAPI.g(req,"zrpt.common.url.js.oauth1"));
					break;
				case 3:
					connDet.put("authType", I18NAPI.g(req,"zrpt.common.url.js.oauth2"));
					switch((int)tableDet[26]) {
					case 0:
						connDet.put("oauthGrantType", I18NAPI.g(req,"zrpt.common.url.oauth.grant.authorizationcode"));
						break;
					case 1:
						connDet.put("oauthGrantType", I18NAPI.g(req,"zrpt.common.url.oauth.grant.implicit"));
						break;
					case 2:
						connDet.put("oauthGrantType", I18NAPI.g(req,"zrpt.common.url.oauth.grant.password"));
						break;
					case 3:
						connDet.put("oauthGrantType", I18NAPI.g(req,"zrpt.common.url.oauth.grant.client"));
						break;
					case 4:
						connDet.put("oauthGrantType", I18NAPI.g(req,"zrpt.common.url.refreshtokenbutton"));
						break;
					}
					Long tokenExpiry = (Long)tableDet[24];
					if(tokenExpiry != null && tokenExpiry != 0) {
						connDet.put("AccessTokenExpiry", ConnectorUtil.getDateTimeStrWithTimeZone(new Date(tokenExpiry), userTimeZone));
					}
					break;
				case 4:
					connDet.put("authType", I18NAPI.g(req,"zrpt.common.url.js.digest"));
					break;
				case 5:
					connDet.put("authType", I18NAPI.g(req,"zrpt.common.url.js.hawk"));
					break;
				case 6:
					connDet.put("authType", I18NAPI.g(req,"zrpt.common.url.js.awssignature"));
					break;
				}
			}
			// Local drive derives the sub name from the path in column 4, while the other kinds
			// use column 18. Access falls back to decrypting column 22 and then to the custom
			// query label. A null column 18 in any row switches moduleSubNameNeeded off for the
			// connector, local drive included.
			if(moduleSubNameNeeded) {
				Object sourceName = connectorInfo instanceof ZRLocalDriveImportCommonInfo ? ((ZRLocalDriveImportCommonInfo)connectorInfo).getFileName((String)tableDet[4]) : tableDet[18];
				if(sourceName == null && connectorInfo instanceof ZRMSAccessSBImportCommonInfo){
					sourceName = EARUtil.decrypt(tableDet[22]);
					if(sourceName==null){
						sourceName = "-- "+I18NAPI.g(req,"zrpt.databasedata.selecttable.customquery")+ " --";
					}
				}
				modObj.put("moduleSubName", sourceName);
				if(tableDet[18] == null) {
					connDet.put("moduleSubNameNeeded",false);
				}
			}
			arr.put(modObj);
		}
		connDet.put("modarr",arr);
		connDet.put("connname",connectorInfo.getConnectorDispName());
		// This replaces the false written before the loop for multi-table kinds, which is why the
		// in-progress check below puts false again.
		connDet.put("isSyncNowAllowed",connectorInfo.isSyncNowAllowed());
		// For Access, the connector's last fetch comes from its own sync details rather than from
		// the newest table import.
		if(connectorInfo instanceof ZRMSAccessSBImportCommonInfo){
			Object[] syncDetails = ZRMSAccessDatabaseAction.getSyncDetails(((ZRMSAccessSBImportCommonInfo)connectorInfo).accessDbId);
			lastImportedModuleTime = syncDetails[1]!=null ? (Long)syncDetails[1] : 1001L;
		}
		Date dateObj = new Date(lastImportedModuleTime);
		String lastModuleImportedInTisConnector = ConnectorUtil.getDateTimeStrWithTimeZone(dateObj, userTimeZone);
		// 1001 is the no-time marker and is shown as a dash.
		connDet.put("lastfetchtime", lastImportedModuleTime != 1001L ? lastModuleImportedInTisConnector : "-");
		connDet.put("status", impModStatus);//No I18N
		connDet.put("statusstr",I18NAPI.g(req, statusStr));
		// An in-progress multi-table sync overrides the status chosen from the tables with 0 and
		// the in-progress message.
		if((connectorInfo instanceof ZRMultiTableImportCommonInfo) || (connectorInfo instanceof ZRMSAccessSBImportCommonInfo)){
			if((status.contains(1) || status.contains(0))) {
				connDet.put("status", 0);
				connDet.put("statusstr",I18NAPI.g(req, CloudDBConstants.STATUSMESSAGE.get(1)));
				connDet.put("isSyncNowAllowed",false);
			}
		}
		// Multi-table entries are keyed by group name and numeric id, and the others by group name
		// and conName, such as <group>_101_WEB.
		if((connectorInfo instanceof ZRMultiTableImportCommonInfo) || (connectorInfo instanceof ZRMSAccessSBImportCommonInfo)) {
			connectors.put(connectorInfo.getGroupName()+"_"+connectorInfo.getConnectorInfoId() , connDet);
		} else {
			connectors.put(connectorInfo.getGroupName()+"_"+connectorInfo.conName , connDet);
		}
	}
	
	/**
	 * ZRCloudDBAPI supplies the message key for the service and database type, and I18NAPI
	 * resolves it for the request.
	 */
	private static String getHelpLinkForCloudDB(int serviceName, int dbType, ZDBRequest req) {
		String key = ZRCloudDBAPI.getHelpLink(serviceName, dbType);
		return I18NAPI.getValForRequest(req, key);
	}

}
