package com.adventnet.zoho.db.clouddb;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.reports.agent.ZRAgent;
import com.zoho.reports.agent.ZRAgentAPI;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles CloudDB connector and sync operations: query validation, sync detail
 * and schedule reporting, import listeners, import configuration, and connector
 * listing.
 */
public class ZRCloudDBAPI implements LocalDatabaseErrorCodes, ZDBPaymentErrorCodes, CloudDBConstants, SQLQueryColConstants, ZDBReportAPIConstants, ConnectorErrorCodes, ZDBCommonErrorCodes {

	static final Logger LOGGER = Logger.getLogger(ZRCloudDBAPI.class.getName());

	public static void validateSelectQuery(ZDBRequest request, String customQuery) throws Exception {
		try {
			SwisSQLAPI sSQLApi = new SwisSQLAPI();

			// Only one trailing semicolon is removed, so "SELECT 1;;" still ends with ";" when
			// parsed.
			if (customQuery.endsWith(";")) {
				// Remove ; from the custom query.
				customQuery = customQuery.substring(0, customQuery.length() - 1);
			}
			sSQLApi.setSQLString(customQuery);
			ZohoDBConversion zc = new ZohoDBConversion();
			SwisSQLStatement origSwisStmt = zc.queryParseTimeOutCheck(customQuery);
			// Only a parsed SELECT passes; any other statement type is rejected before the clause
			// checks below.
			if (!(origSwisStmt instanceof SelectQueryStatement)) {
				throw new ZDBException(INVALID_SQL, null, null, customQuery);
			}
			SelectQueryStatement origSelectQuery = (SelectQueryStatement) origSwisStmt;
			// SELECT ... INTO, FOR UPDATE, an embedded CREATE, or a SELECT with no FROM clause is
			// refused even though it parses.
			if (origSelectQuery.getCreateStatement() != null || origSelectQuery.getForUpdateStatement() != null || origSelectQuery.getIntoStatement() != null || origSelectQuery.getFromClause() == null) {
				throw new ZDBException(INVALID_SQL_NOT_ALLOWED, null, null, customQuery);
			}
		} catch (ParseException pe) {
			LOGGER.log(Level.INFO, "Error whoile parsing query::" + customQuery);
			throw new ZDBException(PARSE_FAILURE, null, pe, customQuery);
		}
	}

	/**
	 * Fills resp only when the connection has a schedule; otherwise resp is left untouched.
	 */
	public static void fetchSyncDet(Long connId, JSONObject resp, ZDBRequest req) throws Exception {
		Object[] scheduleDetails = ZDBImportSchedule.getScheduleType(connId, "CLOUDDB_IMP_SCHEDULE_DETAILS");
		JSONArray schDet = new JSONArray();

		if (scheduleDetails != null) {

			for (Object i : scheduleDetails) {
				schDet.put(i);
			}

			resp.put("scheduleDetails", schDet);

			String scheduleTimeZone = ZDBImportSchedule.getScheduleTimeZone(connId, "CLOUDDB_IMP_SCHEDULE_DETAILS");

			// A schedule saved without a time zone falls back to the requesting user's time zone.
			if (scheduleTimeZone == null) {
				scheduleTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(req.getZUID(), req, true));
			}
			TimeZone sch_tz = TimeZone.getTimeZone(scheduleTimeZone);

			String displayTimeZone = sch_tz.getDisplayName(false, TimeZone.SHORT);

			// The cast assumes the count comes back as an Integer; any other type throws
			// ClassCastException.
			Integer count = (Integer) getSchFailWarnMailCnt(connId);

			resp.put("schWarnMailCount", count);

			resp.put("scheduleTimeZone", scheduleTimeZone);

			resp.put("displayTimeZone", displayTimeZone);
		}
	}

	/**
	 * Marks the table's sync status as 1 when an import starts, in its own transaction.
	 */
	public static void importStartListener(HashMap hm) throws Exception {
		updateZRCloudDBSyncDetailsTable((Long) hm.get("OBJID"), Integer.valueOf(1));
	}

	public static void importEndListener(HashMap hm) throws Exception {
		// The (int) cast unboxes SYNCSTATUS, so a missing key throws NullPointerException. A null
		// connId is stored as connection id 1.
		updateZRCloudDBSyncDetailsTable(null, (Long) hm.get("OBJID"), (int) hm.get("SYNCSTATUS"), System.currentTimeMillis());
	}
	
	private static boolean isPrivateIPAddress(String ipAddress) throws Exception {
		try {
			if(ipAddress.trim().equalsIgnoreCase("localhost")) {
				return true;
			}
			InetAddress address = InetAddress.getByName(ipAddress);
			return IPUtil.isPrivateIP(address.getHostAddress());
		} catch (UnknownHostException uke) {
			throw uke;
		}
	}

	private static ImportConfig constructImportConfig(JSONObject paramObj, ZDBRequest req) throws Exception {

		ImportConfig ic = new ImportConfig();

		ic.delimChar = ',';
		ic.quoteChar = '"';
		ic.commentChar = '\0';
		ic.headerPresent = true;
		ic.separators[0] = ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL[0];
		ic.separators[1] = ZDBMetaDataConstants.DECIMAL_SEP_SYMBOL[0];

		if (paramObj.has("TABLECONFIG") && paramObj.getString("TABLECONFIG") != null) {
			req.setAttribute("TABLECONFIG", paramObj.getString("TABLECONFIG"));
			ic.extractTableSchemaDetails(req);
		}

		if (paramObj.has("DATEFORMAT") && paramObj.getString("DATEFORMAT") != null) {

			ic.dateFormat = paramObj.getString("DATEFORMAT");
		}
		ic.onImError = (Integer) paramObj.get("ONIMPERROR");

		return ic;
	}

	private static HashMap constructHashMap(JSONObject paramObj, ZDBRequest req) throws Exception {

		HashMap hm = new HashMap();

		hm.put("FILETYPE", "CSV");
		hm.put("LOCATION", "CLOUDDATABASE");
		hm.put("ZDBFILENAME", "DATABASEDATA");
		hm.put("ZDBEXIMPORTTYPE", paramObj.getString("SCHEDULEIMPORTTYPE"));
		hm.put("FIRSTROWISFIELDS", true);

		if (paramObj.has("DATEFORMAT") && paramObj.getString("DATEFORMAT") != null) {
			hm.put("ZOHO_DATE_FORMAT", paramObj.getString("DATEFORMAT"));
		}

		hm.put("ZOHO_DELIMITER", 0);
		hm.put("ZOHO_QUOTED", 2);
		hm.put("ZOHO_SKIPTOP", 0);
		hm.put("ZOHO_COMMENTCHAR", '\0');

		if (ZDBUtil.IS_ONPREMISE_BUILD) {
			hm.put("ZOHO_COMMENTCHAR", "");
		}

		hm.put("ZOHO_THOUSAND_SEP", 0);
		hm.put("ZOHO_DECIMAL_SEP", 0);

		if (paramObj.has("CANADDNEWCOLUMN") && paramObj.getString("CANADDNEWCOLUMN") != null) {
			hm.put("CANADDNEWCOLUMN", paramObj.get("CANADDNEWCOLUMN"));
		}

		if (paramObj.has("MATCHINGCOLS") && paramObj.get("MATCHINGCOLS") != null && !"".equals(paramObj.get("MATCHINGCOLS"))) {

			String[] matchColsArr = paramObj.getString("MATCHINGCOLS").split(",");

			hm.put("ZOHO_MATCHING_COLUMNS", matchColsArr);
		}

		hm.put("ZOHO_ONIMPORTERROR", paramObj.get("ONIMPERROR"));
		hm.put("CONNECTIONID", paramObj.get("CONNECTIONID"));
		hm.put("ONPREMISEQUERYTYPE", paramObj.get("DATAFETCHTYPE"));

		return hm;
	}

	/**
	 * Runs in a new transaction, so the row update commits even if the caller's transaction rolls
	 * back. A null connId becomes 1 and a null lastFetchTime is written as SQL NULL.
	 */
	public static void updateZRCloudDBSyncDetailsTable(Long connId, Long objId, int status, Long lastFetchTime) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRUpdateCloudDBSyncDetailsTable", new Object[][] { { "OBJID", objId }, { "CONNECTIONID", Long.valueOf(connId == null ? 1L : connId.longValue()) }, { "STATUS", status }, { "LASTFETCHTIME", lastFetchTime == null ? TemplateAPI.NULL_OBJECT : lastFetchTime } }, true);

		SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(objId), new NewTxnAndSqlLogBinDets(false));
	}

	/**
	 * Same update as updateZRCloudDBSyncDetailsTable, but it runs in the caller's transaction.
	 */
	public static void updateSyncDetailsTable(Long connId, Long objId, int status, Long lastFetchTime) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRUpdateCloudDBSyncDetailsTable", new Object[][] { { "OBJID", objId }, { "CONNECTIONID", Long.valueOf(connId == null ? 1L : connId.longValue()) }, { "STATUS", status }, { "LASTFETCHTIME", lastFetchTime == null ? TemplateAPI.NULL_OBJECT : lastFetchTime } }, true);
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(objId));
	}

	/**
	 * Sets only the sync status of one table, committed in a new transaction.
	 */
	public static void updateZRCloudDBSyncDetailsTable(Long objId, Integer syncStatus) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRUpdateCloudDBSTableSyncStatus", new Object[][] { { "SYNCSTATUS", syncStatus }, { "OBJID", objId } });

		SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(objId), new NewTxnAndSqlLogBinDets(false));
	}

	/**
	 * Same as the two-argument updateZRCloudDBSyncDetailsTable, but inside the caller's
	 * transaction.
	 */
	public static void updateSyncDetailsTable(Long objId, Integer syncStatus) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRUpdateCloudDBSTableSyncStatus", new Object[][] { { "SYNCSTATUS", syncStatus }, { "OBJID", objId } });
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(objId));
	}

	/**
	 * Adds one entry per connection of the database to connectors, keyed "clouddb_<connection
	 * id>". Connections with no tables are skipped entirely.
	 */
	public static void getConnectorDetsforDB(Long dbId, JSONObject connectors, ZDBRequest req) throws Exception {

		// Row layout used below: [0] connection id, [2] service index, [3] database type, [16]
		// failure count, [18] sync-now count, [19] last fetch time, [20] agent id, and [9], [10]
		// or [23] stored connection name.
		ArrayList<Object[]> connectorsList = getCloudDBDataSourceDetailsOfDatabase(dbId);
		for (Object[] connArr : connectorsList) {
			JSONObject conn = new JSONObject();
			String helpLink = I18NAPI.getValForRequest(req, "zrpt.links.js.clouddbimport");

			conn.put("conndbid", (Long) connArr[0]);
			conn.put("dbid", dbId);
			conn.put("service", "clouddb");

			String name = null;
			// Services 0, 2, 4 and 13 show the service name plus the database type, for example
			// "<service> <db type>". Service 3 shows only the database type.
			if (((int) connArr[2] == 0) || ((int) connArr[2] == 4) || ((int) connArr[2] == 2) || ((int) connArr[2] == 13)) {
				// Service name followed by the database type name
				name = SERVICENAME_LIST.get((int) connArr[2]);
				name = name + " " + DbTypeUtil.getDBTypeObj((int) connArr[3]).getString("NAME");
			} else if (((int) connArr[2] == 3)) {
				name = DbTypeUtil.getDBTypeObj((Integer) connArr[3]).getString("NAME");
			} else {
				name = SERVICENAME_LIST.get((int) connArr[2]);
			}
			// Service 6 also needs agent name and status, and points the help link at the upload
			// tool instead.
			if (((int) connArr[2] == 6)) {
				conn.put("isAgentDetailNeeded", true);
				conn.put("agentNameLabel", I18NAPI.getValForRequest(req, "zrpt.conn.js.agentName"));
				ZRAgent agent = ZRAgentAPI.getAgentObj((Long) connArr[20]);
				conn.put("agentName", agent.getDisplayName());
				conn.put("agentStatusLabel", I18NAPI.getValForRequest(req, "zrpt.conn.agentStatus"));
				conn.put("agentStatus", agent.getDisplayStatus());
				helpLink = I18NAPI.getValForRequest(req, "zrpt.links.js.uploadTool");

			}

			conn.put("connname", name);

			conn.put("failurecount", (int) connArr[16]);

			conn.put("syncnowcount", (int) connArr[18]);

			conn.put("helplink", helpLink);

			conn.put("failurecount", (int) connArr[16]);

			conn.put("isCloudDBSrc", true);

			conn.put("isauthreq", false);

			conn.put("isDisconnected", false);

			conn.put("ismodstatusreq", true);

			conn.put("hasextrainfo", true);

			String nextSchTime = ZDBSchedulerUtil.getNextScheduleTime("CLOUDDB_IMP_SCHEDULE_DETAILS", connArr[0].toString(), req);
			// The scheduler's "Not Applicable" text is shown as "-".
			if (nextSchTime.equals("Not Applicable")) {
				nextSchTime = "-";
			}

			conn.put("nextschtime", nextSchTime);

			Object[] schdet = ZDBImportSchedule.getScheduleType((Long) connArr[0], "CLOUDDB_IMP_SCHEDULE_DETAILS");

			String schType = null;
			String scheduleTimeZone = null;

			// The chosen time zone is also used to format both the connection and per-table last
			// fetch times below.
			long zuId = req.getZUID();

			if (schdet != null) {

				scheduleTimeZone = ZDBImportSchedule.getScheduleTimeZone((Long) connArr[0], "CLOUDDB_IMP_SCHEDULE_DETAILS");

				if (scheduleTimeZone == null) {

					scheduleTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
				}

				TimeZone sch_tz = TimeZone.getTimeZone(scheduleTimeZone);

				String displayTimeZone = sch_tz.getDisplayName(false, TimeZone.SHORT);

				schType = ZDBImportSchedule.getSchedulerName(schdet, req, displayTimeZone);

			} else {

				String userTimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));

				scheduleTimeZone = userTimeZone;

				schType = I18NAPI.getValForRequest(req, "zrpt.common.pricing.backup.js.not_sch");
			}

			conn.put("timezone", scheduleTimeZone);

			conn.put("schtype", schType);

			conn.put("issyncnowavbl", true);

			conn.put("delconn", true);

			conn.put("maxsyncnowcount", 5);

			conn.put("isretryinitavbl", true);

			conn.put("isdailysch", true);

			conn.put("issuperadmin", ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId, req));

			conn.put("istimezonereq", false);

			conn.put("iscleanupavbl", false);

			conn.put("isconncleanupallowed", false);

			Long lastFetch = (Long) connArr[19];

			String dbLastFetchTime = null;

			if (lastFetch != null) {
				Date d = new Date(lastFetch);
				dbLastFetchTime = ConnectorUtil.getDateTimeStrWithTimeZone(d, scheduleTimeZone);
			} else {
				dbLastFetchTime = "-";
			}

			conn.put("lastfetchtime", dbLastFetchTime);

			conn.put("issubnameavbl", true);

			// The stored name comes from column 9 when the database type requires a SID, otherwise
			// column 23 when it requires a project id, otherwise column 10.
			if (DbTypeUtil.getDBTypeObj((Integer) connArr[3]).getJSONObject("SID").getString("REQUIREMENT").equals("TRUE")) {
				conn.put("storedconnname", connArr[9]);
			} else if (DbTypeUtil.getDBTypeObj((Integer) connArr[3]).getJSONObject("PROJECTID").getString("REQUIREMENT").equals("TRUE")) {
				conn.put("storedconnname", connArr[23]);
			} else {
				conn.put("storedconnname", connArr[10]);
			}

			conn.put("connnamemsg", I18NAPI.g(req, "zrpt.databasedata.database.name"));

			conn.put("isModSyncNeeded", true);

			conn.put("isModSummaryNeeded", true);

			conn.put("modEditNeeded", true);

			ArrayList<Object[]> tableDet = ZRCloudDBAPI.getTableDetForConnector((Long) connArr[0]);
			if (!tableDet.isEmpty()) {
				DateFormat.getDateTimeInstance();

				JSONArray arr = new JSONArray();

				List status = new ArrayList();

				// Table row layout: [0] object id, [1] name, [2] encrypted source table, [3]
				// encrypted schema, [4] last fetch time, [5] sync status.
				for (Object[] mod : tableDet) {

					JSONObject modObj = new JSONObject();
					modObj.put("modname", (String) mod[1]);
					String srcTblName = (String) EARUtil.decrypt(mod[2]);
					String srcSchName = (String) EARUtil.decrypt(mod[3]);

					// No source table means the data comes from a custom query
					if (srcTblName == null) {
						srcTblName = "-- " + I18NAPI.g(req, "zrpt.databasedata.selecttable.customquery") + " --";
					}

					modObj.put("modsrcname", srcTblName);
					modObj.put("modschname", srcSchName);

					Long tablLastFetch = (Long) mod[4];
					String tablLastFetchStr = null;

					if (tablLastFetch == null) {
						tablLastFetchStr = "-";

					} else {
						Date d1 = new Date((Long) mod[4]);

						tablLastFetchStr = ConnectorUtil.getDateTimeStrWithTimeZone(d1, scheduleTimeZone);
					}

					modObj.put("modlftime", tablLastFetchStr);
					// The status code must be a key of MODSTATUSMESSAGE to get a message.
					modObj.put("modstatus", I18NAPI.g(req, MODSTATUSMESSAGE.get((int) mod[5])));

					status.add((int) mod[5]);

					modObj.put("objId", mod[0].toString());
					arr.put(modObj);
				}

				conn.put("modarr", arr);

				// Status 3 with "not applicable" is only a default. setStatusAndStatusMsg
				// overwrites it when any table status matches one of its cases.
				conn.put("status", 3);
				conn.put("statusstr", I18NAPI.g(req, "zrpt.importutil.sch.notapplicable"));
				conn.put("isSyncNowAllowed", false);

				setStatusAndStatusMsg(conn, status, req);
				connectors.put("clouddb" + "_" + (Long) connArr[0], conn);
			}
		}
	}

	/**
	 * Picks one connector status from all table statuses, checked in priority order 1 or 0, 3, 4,
	 * 7, 2, 6, 5. The first match wins, so a single table with status 1 blocks sync-now for the
	 * whole connection. If no status matches, conn keeps whatever values it already had.
	 */
	public static void setStatusAndStatusMsg(JSONObject conn, List status, ZDBRequest req) throws Exception {

		if ((status.contains(1)) || (status.contains(0))) {

			conn.put("status", 4);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(1)));
			conn.put("isSyncNowAllowed", false);

		} else if (status.contains(3)) {

			conn.put("status", 4);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(3)));
			conn.put("isSyncNowAllowed", true);

		} else if (status.contains(4)) {

			conn.put("status", 3);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(4)));
			conn.put("isSyncNowAllowed", true);

		} else if (status.contains(7)) {

			conn.put("status", 4);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(7)));
			conn.put("isSyncNowAllowed", false);

		} else if (status.contains(2)) {

			conn.put("status", 3);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(2)));
			conn.put("isSyncNowAllowed", true);

		} else if (status.contains(6)) {

			conn.put("status", 1);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(6)));
			conn.put("isSyncNowAllowed", true);

		} else if (status.contains(5)) {

			conn.put("status", 1);
			conn.put("statusstr", I18NAPI.g(req, STATUSMESSAGE.get(5)));
			conn.put("isSyncNowAllowed", true);

		}
	}

	public static ArrayList getTableDetForConnector(Long connId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRGetTableDetForConnector", new Object[][] { { "CONNECTIONID", connId } });
		ArrayList tableDet = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(connId));
		return tableDet;

	}

	/**
	 * The (int) cast unboxes the first value, so a null result throws NullPointerException.
	 */
	public static int getTableStatusWithObjid(Long objId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRGetTableDetWithObjId", new Object[][] { { "OBJID", objId } });
		int status = (int) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
		return status;
	}

}
