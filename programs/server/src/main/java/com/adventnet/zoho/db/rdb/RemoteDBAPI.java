/*
 * Keeps connection details for remote (live-connected) databases, opens JDBC connections to them
 * through ZRCloudDBAPI, and reads their catalog metadata as lists of row maps keyed by upper-cased
 * column names. Connection details travel as a 17-slot Object array, built from a request, from
 * JSON or from a stored encrypted row. The constructor and getRemoteMetaDataFetcherObject read
 * that array by fixed index, and the factory picks a per-database subclass. Each metadata method
 * opens a new connection, queries DatabaseMetaData, converts the result with resultSetToArrayList
 * and closes everything in finally. Static helpers decide whether a database, table or view is
 * remote, gate the live-connect feature per user, suspend and restore live-connect databases
 * through an audit table, and read per-database caching settings.
 */
package com.adventnet.zoho.db.rdb;

import com.adventnet.zoho.db.clouddb.CloudDBConstants;
import com.adventnet.zoho.db.clouddb.DbTypeUtil;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteDBAPI {

	static final Logger LOGGER = Logger.getLogger(RemoteDBAPI.class.getName());

	/**
	 * Holds the connection most recently opened by getConnection; each call replaces it, and the
	 * methods that open it close it themselves.
	 */
	private Connection connection_remote = null;
	private Integer dbtype;
	private Integer servicename;
	/**
	 * Empty-string defaults cover fields the constructor does not set; portstring is built from
	 * the port, e.g. 3306 gives ":3306".
	 */
	private String username = "", password = "", host = "", dbname = "", instancename = "", sid = "", portstring;
	private Integer port;
	private Boolean usessl = false;

	/**
	 * Returns true for "localhost" without a lookup; any other host is resolved to an address and
	 * passed to IPUtil.isPrivateIP.
	 */
	private static boolean isPrivateIPAddress(String host) throws UnknownHostException {
		boolean isPrivateIP = true;
		if (host.trim().equalsIgnoreCase("localhost")) {
			return true;
		}
		try {
			InetAddress address = InetAddress.getByName(host);
			isPrivateIP = IPUtil.isPrivateIP(address.getHostAddress());
		} catch (Exception e) {
			if (e instanceof UnknownHostException) {
				// An unresolvable host is reported as RDB_UNKNOWN_HOST rather than as the raw
				// UnknownHostException; other errors propagate unchanged.
				throw new ZDBException(RemoteDBErrorCodes.RDB_UNKNOWN_HOST, null, null);
			} else {
				throw e;
			}
		}
		return isPrivateIP;
	}

	/**
	 * Tests the stored details by opening a connection and closing it again at once; the
	 * connection itself is not kept.
	 */
	public boolean checkConnection() throws Exception {
		// The private-address check runs only when the global setting zdb.rdb.ipcheck is "true",
		// and it runs before any connection attempt, so a private host is refused with
		// RDB_FORBIDDEN_HOST.
		if (ZDBGlobalSettings.get("zdb.rdb.ipcheck", "false").equalsIgnoreCase("true")) {
			if (isPrivateIPAddress(this.host)) {
				throw new ZDBException(RemoteDBErrorCodes.RDB_FORBIDDEN_HOST, null, null);
			}
		}

		Connection conn = null;
		try {
			conn = this.getConnection();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Stack Trace :: ", e);
			// ZDBException is rethrown unchanged and SQLException is wrapped as RDB_QUERY_ERROR;
			// any other exception type is only logged, and the method goes on to return true.
			if (e instanceof ZDBException) {
				throw e;
			} else if (e instanceof SQLException) {
				throw new ZDBException(RemoteDBErrorCodes.RDB_QUERY_ERROR,
						new Object[] { e.getLocalizedMessage() }, null);
			}
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Stack Trace :: ", e);
			}
		}
		return true;
	}

	/**
	 * Picks the metadata fetcher by the database type in slot 7, which must hold an Integer for
	 * the cast. MySQL, PostgreSQL, SQL Server and Oracle type lists each map to their own
	 * subclass; any other type gets this base class.
	 */
	public static RemoteDBAPI getRemoteMetaDataFetcherObject(Object[] conDet) throws Exception {
		Integer type = (Integer) conDet[7];
		if (CloudDBConstants.MYSQLLIST.contains(type)) {
			return new MysqlRemoteDBAPI(conDet);
		} else if (CloudDBConstants.POSTGRESLIST.contains(type)) {
			return new PostGreSQLRemoteDBAPI(conDet);
		}
		else if (CloudDBConstants.SQLSERVERLIST.contains(type)) {
			return new SQLServerRemoteDBAPI(conDet);
		}else if (CloudDBConstants.ORACLEIST.contains(type)) {
			return new OracleRemoteDBAPI(conDet);
		} else {
			return new RemoteDBAPI(conDet);
		}
	}

	/**
	 * Maps a java.sql.Types code through ZDBUserDefinedTypeAPI.JDBC_MAPPING; any code without an
	 * entry falls back to PLAIN.
	 */
	public Long incomingDataType(int sql_data_type) {
		Long code = ZDBUserDefinedTypeAPI.JDBC_MAPPING.get(sql_data_type);
		if (code == null) {
			return ZDBUserDefinedTypeAPI.PLAIN;
		} else {
			return code;
		}
	}

	/**
	 * Reads the connection array by fixed slot: 1 host, 2 port, 3 user name, 4 password, 5
	 * database name, 6 service name, 7 database type, 14 SSL flag, 15 instance name, 16 SID. Port,
	 * type and service go through toString, so both numbers and numeric strings are accepted.
	 */
	public RemoteDBAPI(Object[] conDet) throws Exception {
		this.portstring = "";
		this.host = (String) conDet[1];
		this.port = new Integer(conDet[2].toString());
		if (this.port != null) {
			this.portstring = ":" + this.port.toString();
		}
		this.username = (String) conDet[3];
		this.password = (String) conDet[4];
		this.dbname = (String) conDet[5];
		this.dbtype = new Integer(conDet[7].toString());
		this.servicename = new Integer(conDet[6].toString());
		// Boolean.valueOf gives true only for the text "true", ignoring case; any other value
		// means no SSL.
		this.usessl = Boolean.valueOf(conDet[14].toString());
		this.instancename = (String) conDet[15];
		this.sid =(String) conDet[16];
	}

	public void setDbname(String dbname) {
		this.dbname = dbname;
	}

	/**
	 * Loads the stored connection row for a database and decrypts the credential and address slots
	 * in place. The port is decrypted and then parsed to a Long, so a non-numeric stored port
	 * throws NumberFormatException. A missing row is returned as null.
	 */
	public static Object[] getDBConnectionMapDetails(Long dbId) throws Exception { 
	    String sql = SQLQueryAPI.getSQLString("ZDBGetConnectionDetailsFromDBID", new Object[][] { { "DBID", dbId }
		});

		Object[] conndet = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(dbId));
		if (conndet != null) {
			conndet[1] = EARUtil.decrypt(conndet[1]);
			conndet[2] = Long.parseLong(EARUtil.decrypt(conndet[2]));
			conndet[3] = EARUtil.decrypt(conndet[3]);
			conndet[4] = EARUtil.decrypt(conndet[4]);
			conndet[15] = EARUtil.decrypt(conndet[15]);
			conndet[16] = EARUtil.decrypt(conndet[16]);
			conndet[5] = EARUtil.decrypt(conndet[5]);
		}
		return conndet;
	}
	
	/**
	 * Decrypts the same slots in the same way as getDBConnectionMapDetails, but reads the row
	 * through a different stored query; slots that are not listed keep their stored values.
	 */
	public static Object[] getDBConnectionMapDetailsWithSyncDetails(Long dbId) throws Exception { 
	    String sql = SQLQueryAPI.getSQLString("ZDBGetConnectionDetailsFromDBIDWithSyncDetails", new Object[][] { { "DBID", dbId }
		});
		
		Object[] conndet = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(dbId));
		if (conndet != null) {
			conndet[1] = EARUtil.decrypt(conndet[1]);
			conndet[2] = Long.parseLong(EARUtil.decrypt(conndet[2]));
			conndet[3] = EARUtil.decrypt(conndet[3]);
			conndet[4] = EARUtil.decrypt(conndet[4]);
			conndet[15] = EARUtil.decrypt(conndet[15]);
			conndet[16] = EARUtil.decrypt(conndet[16]);
			conndet[5] = EARUtil.decrypt(conndet[5]);
		}
		return conndet;
	}

	/**
	 * Treats the first value of the query as a database id and tests it with isRemoteDB, passing
	 * no request.
	 */
	private static boolean checkResult(String sql, Object nameSpace) throws Exception {
		return isRemoteDB((Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(nameSpace)), null);
	}

	/**
	 * An owner with RDB disabled makes the database non-remote; a null owner or an owner of -20
	 * skips that check. Otherwise the answer depends only on whether the cached DBConfig was
	 * created by the service "zdbintegremotedb".
	 */
	public static boolean isRemoteDB(Long dbId, ZDBRequest request) throws Exception {
		Long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, request);

		if (zuId != null && zuId != -20 && !isRDBEnabled(zuId)) {
			return false;
		}
		DBConfig dbconf = ZDBCacheAPI.getDBConfig(dbId, request);
		return dbconf.getCreatedByService().equals("zdbintegremotedb");
	}

	/** The view belongs to a live-connected (remote) database. */
	public static boolean isLiveTable(Long objId, ZDBRequest request) throws Exception {
		// Looks up the object's cached config to find its database id, then applies isRemoteDB to
		// that database.
		return isRemoteDB(ZDBCacheAPI.getConfig(objId, request).getDBID(), request);
	}

	/**
	 * Finds the table's database through a stored query, using the table id as the adapter
	 * namespace.
	 */
	public static boolean isRemoteTable(Long tabId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetDBIDFromTableId", null, new Object[][] { { "TABLEID", tabId }
		});
		return checkResult(sql, tabId);
	}
	
	/*
	 * Check Remote DB option enabled for the user.
	 */
	public static boolean isRDBEnabled(Long zuId) throws Exception {
		// Returns false only for the personal edition of an on-premise build; the zuId argument
		// does not affect the result.
		if (ZDBUtil.IS_ONPREMISE_BUILD && APIFactoryProvider.getZRGeneralUtil().isPersonalEdition()) {
			return false;
		}
		return true;
	}
	
	/*
	 * Need to enable LiveConnect Config UI or not
	 * 1. ZUID should not be free plan
	 * 2. Remote DB option should be enabled
	 * 3. No client portal admin and no custom domain, unless excluded by setting
	 */
	public static boolean canShowLiveConnect(Long zuId, ZDBRequest req) throws Exception {
	    // All three checks are evaluated before combining, so the payment, edition and
	    // client-portal lookups each run even when an earlier one already fails.
	    boolean isPaidCust = ZDBPaymentAPI.isFreePlan(zuId, req) ? Boolean.FALSE : Boolean.TRUE;
	    boolean isRDBEnabled = RemoteDBAPI.isRDBEnabled(zuId);
        boolean isRDBEnabledForClientPortal = RemoteDBAPI.isRDBEnabledForClientPortal(zuId, req);
	    return (isPaidCust && isRDBEnabled && isRDBEnabledForClientPortal);
	}
	
	/**
	 * Client portal admins and custom domains are blocked unless the per-user setting
	 * zdb.rdb.disable.exclude.clientportal is on; everyone else passes. req must be non-null
	 * because its domain map is read first.
	 */
	public static boolean isRDBEnabledForClientPortal(Long zuId, ZDBRequest req) throws Exception {
		ZDBDomainMap dm = req.getDomainMap();
		if(ZDBDomainAPI.isClientPortalAdmin(zuId, req) || dm.isCustomDomain()) {
			if(ZDBGlobalSettings.isNewImplmn(zuId,"zdb.rdb.disable.exclude.clientportal")){
				return true;
			}else {
				return false;
			}
		}
		return true;
	}

	public static boolean isAzureLiveEnabled(Long zuId, ZDBRequest req) throws Exception {
            // Reads a per-user feature setting; no other condition is checked.
            return ZDBGlobalSettings.isNewImplmn(zuId,"zdb.azure.live.enabled");
	}
	
	/**
	 * For each suspended live-connect database of the user, restores it only when the audit table
	 * holds views for it. A database with no audited views stays suspended.
	 */
	public static void restoreLiveConnectDBViews(Long zuId, ZDBRequest req) throws Exception {
		ArrayList<Object[]> liveConnectDBs = new ArrayList<Object[]>();
		String sql = SQLQueryAPI.getSQLString("ZDBGetSuspendedLiveConnectDBsForZUID", new Object[][] {{"ZUID", zuId},{"SERVICE","zdbintegremotedb"} });
		liveConnectDBs = SQLQueryAPI.getAsListOfArray(sql, null);
		for(int i = 0 ; i< liveConnectDBs.size() ; i++ ) {
			Object[] dbIdObj = liveConnectDBs.get(i);
			Long dbId = (Long) dbIdObj[0];
			String liveConnectDelViewAudit = SQLQueryAPI.getSQLString("ZDBGetViewsFromLiveConnAudit", new Object[][] {{"DBID", dbId}});
			ArrayList<Object[]> viewsList = SQLQueryAPI.getAsListOfArray(liveConnectDelViewAudit, null);
			if(viewsList.size() > 0) {
				Long[] viewsArr = new Long[viewsList.size()];
				// Clears the cached config time in Redis before the updates, so later config reads
				// do not rely on the cached time.
				ZDBCacheAPI.deleteDBConfigTimeInRedis(dbId);
				Object[] statusArr = new Object[] { 2, 0 };
				String restoreDBSql = SQLQueryAPI.getSQLString("ZDBEnableDatabase",
						new Object[][] { { "DBID", dbId }, { "MODTIME", System.currentTimeMillis() },
								{ "STATUS", statusArr } });
				SQLQueryAPI.executeUpdate(restoreDBSql, null);
				for(int x = 0 ; x< viewsList.size(); x++) {
					Object[] viewsObj = viewsList.get(x);
					Long objId = (Long) viewsObj[0];
					viewsArr[x] = objId;
				}
				// Re-enables all audited views with a single update, sharing one modification
				// time.
				String listTablesSql = SQLQueryAPI.getSQLString("ZDBEnableMultipleDBObjectsArr",
						new Object[][] { { "OBJECTIDS", viewsArr }, { "MODTIME", System.currentTimeMillis() } });
				SQLQueryAPI.executeUpdate(listTablesSql, null);
				// Audit rows are deleted last, so if an earlier update throws, they remain for a
				// later restore call.
				String deleteAuditSql = SQLQueryAPI.getSQLString("ZDBDeleteFromLiveConnAudit", new Object[][] {{"DBID", dbId}});
				SQLQueryAPI.executeUpdate(deleteAuditSql, null);
			}	
		}
	}
		
	/**
	 * Suspends every live-connect database of the user: its views are first recorded in the audit
	 * table, and then the database and its views are deleted.
	 */
	public static void deleteLiveConnectDBViews(Long zuId, ZDBRequest req) throws Exception{
		ArrayList<Object[]> liveConnectDBs = new ArrayList<Object[]>();
		String sql = SQLQueryAPI.getSQLString("ZDBGetLiveConnectDBsForZUID", new Object[][] { { "ZUID", zuId }, {"SERVICE", "zdbintegremotedb"} });
		liveConnectDBs = SQLQueryAPI.getAsListOfArray(sql, null);
		for(int i = 0 ; i< liveConnectDBs.size() ; i++ ) {
			Object[] dbIdObj = liveConnectDBs.get(i);
			Long dbId = (Long) dbIdObj[0];
			// The audit insert must come before the delete, because restoreLiveConnectDBViews
			// later finds the views to re-enable only through these audit rows.
			String updateAuditSql = SQLQueryAPI.getSQLString("ZDBInsertIntoLiveConnAudit", new Object[][] {{"DBID", dbId}});
			SQLQueryAPI.executeUpdate(updateAuditSql, null);
			ZDBCacheAPI.deleteDBConfigTimeInRedis(dbId);
			String deleteDBAndViewsSql = SQLQueryAPI.getSQLString("ZDBDeleteDatabase", new Object[][] {{"DBID", dbId},{"MODTIME", System.currentTimeMillis()}});
			SQLQueryAPI.executeUpdate(deleteDBAndViewsSql, null);		
		}
	}

	/**
	 * Reads a saved connection by its connection id. Only slots 1 to 5 are decrypted here, with
	 * the port parsed to a Long; slots 15 and 16 keep their stored values.
	 */
	public static Object[] getConnectionDetails(Long conId) throws Exception {
	    String sql = SQLQueryAPI.getSQLString("ZDBGetConnectionDetails", new Object[][] { { "CONID", conId }
		});
		Object[] conndet = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(conId));
		if (conndet != null) {
			conndet[1] = EARUtil.decrypt(conndet[1]);
			conndet[2] = Long.parseLong(EARUtil.decrypt(conndet[2]));
			conndet[3] = EARUtil.decrypt(conndet[3]);
			conndet[4] = EARUtil.decrypt(conndet[4]);
			conndet[5] = EARUtil.decrypt(conndet[5]);
		}
		return conndet;
	}

	/**
	 * Builds the same 17-slot array from request parameters. Slot 0 and slots 8 to 13 stay null,
	 * and name, instance and SID default to empty strings.
	 */
	public static Object[] getConnectionDetails(ZDBRequest req) throws Exception {
		Object[] conDet = new Object[17];
		String portstring = "";
		conDet[1] = req.getRequiredParam("HOST");
		conDet[2] = req.getOptionalParameter("PORT", 5);
		conDet[3] = req.getRequiredParam("USERNAME");
		conDet[4] = req.getRequiredParam("PASSWORD");
		conDet[5] = req.getParam("RDBNAME", "");
		conDet[7] = req.getRequiredIntParam("DBTYPE");
		conDet[6] = req.getRequiredIntParam("SERVICENAME");
		conDet[14] = req.getBooleanParam("USESSL", Boolean.FALSE);
		conDet[15] = req.getParam("INSTANCENAME", "");
		conDet[16] = req.getParam("SID", "");
		return conDet;
	}

	/**
	 * Builds the array from JSON. Service and type names are lower-cased before lookup in the
	 * RemoteDBConstants maps, and an unknown name becomes -1. The port stays a string for the
	 * constructor to parse, and a missing required key makes getString throw.
	 */
	public static Object[] getConnectionDetails(JSONObject jsonObj) throws Exception {
		Object[] conDet = new Object[17];
		String serviceName = jsonObj.getString("SERVICENAME").toLowerCase();
		String dbType = jsonObj.getString("DBTYPE").toLowerCase();
		conDet[1] = jsonObj.getString("HOST");
		conDet[2] = jsonObj.getString("PORT");
		conDet[3] = jsonObj.getString("USERNAME");
		conDet[4] = jsonObj.getString("PASSWORD");
		conDet[5] = jsonObj.getString("RDBNAME");
		conDet[7] = RemoteDBConstants.DBTYPETXT_VAL_MAP.containsKey(dbType) ? RemoteDBConstants.DBTYPETXT_VAL_MAP.get(dbType) : -1;
		conDet[6] = RemoteDBConstants.SERVICENAMETXT_VAL_MAP.containsKey(serviceName) ? RemoteDBConstants.SERVICENAMETXT_VAL_MAP.get(serviceName) : -1;
		conDet[14] = jsonObj.optBoolean("USESSL", false);
		conDet[15] = jsonObj.optString("INSTANCENAME", "");
		conDet[16] = jsonObj.optString("SID", "");
		return conDet;
	}

	/**
	 * Opens a new connection on every call. A missing driver class or an SQLException is wrapped
	 * as RDB_QUERY_ERROR with the driver's message.
	 */
	public Connection getConnection() throws Exception {
		try {
			this.connection_remote = ZRCloudDBAPI.getConnection(this.servicename, this.dbtype, this.host, this.sid, this.instancename, null, null,  null, null, this.port.intValue(), this.username, this.password, this.dbname, this.usessl);
		} catch (ClassNotFoundException e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
			throw new ZDBException(RemoteDBErrorCodes.RDB_QUERY_ERROR, new Object[] { e.getLocalizedMessage() },
					null);
		} catch (java.sql.SQLException e) {
			throw new ZDBException(RemoteDBErrorCodes.RDB_QUERY_ERROR, new Object[] { e.getLocalizedMessage() },
					null);
		}
		return this.connection_remote;
	}

	/**
	 * Runs a stored query through the adapter for the given database id; the remote connection is
	 * not used.
	 */
	public ArrayList<Object[]> getFullProcessList(Long dbId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetFullProcListQry");
		return SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getAdapter(dbId, false, null, -1L, null, null));
	}

	public List<HashMap<String, Object>> getTables(String pattern) throws Exception {
		ResultSet res_tables = null;
		// An empty pattern, as the table list of the connection screen sends, names every table.
		pattern = pattern.isEmpty() ? "%" : pattern.replace('*', '%');
		Connection con = null;
		List<HashMap<String, Object>> res_tables_list = null;
		try {
			con = getConnection();
			DatabaseMetaData meta = con.getMetaData();
			JSONObject dbTypeObj = DbTypeUtil.getDBTypeObj(this.dbtype);
			// The table types come from the per-type config as a comma-separated value, giving one
			// type filter for each entry.
			String[] typeArgs = dbTypeObj.getString("TABLE_TYPE").split(",");
            // Some database types list tables under a schema named by the upper-cased user name;
            // others use the database name as the catalog; the rest pass no catalog or schema.
            if (dbTypeObj.getString("SEND_USER_NAME_FOR_TABLES_LIST").equals("TRUE")) {
                res_tables = meta.getTables(null, this.username.toUpperCase(), pattern, typeArgs);
            } else if (dbTypeObj.has("SEND_DBNAME_AS_CATALOG")
                    && dbTypeObj.getString("SEND_DBNAME_AS_CATALOG").equals("TRUE")) {
                res_tables = meta.getTables(this.dbname, null, pattern, typeArgs);
            } else {
                res_tables = meta.getTables(null, null, pattern, typeArgs);
            }
			res_tables_list = resultSetToArrayList(res_tables);
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Stack Trace :: ", e);
		} finally {
			try {
				if (res_tables != null)
					res_tables.close();
				if (con != null)
					con.close();
			} catch (Exception e) {

			}
		}
		return res_tables_list;
	}

	/**
	 * Lists the databases from the PostgreSQL catalog table pg_database; each row map holds the
	 * key "DATNAME". Returns null after an SQLException.
	 */
	public List<HashMap<String, Object>> getDatabases() throws Exception {
		ResultSet res_dbs = null;
		Connection con = null;
		Statement stmt = null;
		List<HashMap<String, Object>> res_dbs_list = null;
		try {
			con = getConnection(); 
			// Uses connection_remote, which at this point is the same connection just stored by
			// getConnection.
			stmt = this.connection_remote.createStatement();
			res_dbs = stmt.executeQuery("SELECT datname from pg_database");
			res_dbs_list = resultSetToArrayList(res_dbs);
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Stack Trace :: ", e);
		} finally {
			try {
				if (res_dbs != null)
					res_dbs.close();
				if (stmt != null)
					stmt.close();
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Stack Trace :: ", e);
			}
		}
		return res_dbs_list;
	}

	/**
	 * The '%' pattern matches every table name.
	 */
	public List<HashMap<String, Object>> getTables() throws Exception {
		return getTables("%");
	}

	/**
	 * Fetches all columns of a table in the given schema; SQLExceptions propagate.
	 */
	public List<HashMap<String, Object>> getColumnsWithSchema(String table_name, String schema) throws Exception
	{
		return getColumns(table_name, null, schema, true);
	}
	
	public List<HashMap<String, Object>> getColumns(String table_name) throws Exception
	{
		return getColumns(table_name, null, null, true);
	}

	/**
	 * Unlike the single-argument form, this variant and the three-argument one log an SQLException
	 * and return null instead of throwing.
	 */
	public List<HashMap<String, Object>> getColumns(String table_name, String column_name) throws Exception {
		return getColumns(table_name, column_name, null, false);
	}

	public List<HashMap<String, Object>> getColumns(String table_name, String column_name, String schema_name) throws Exception {
		return getColumns(table_name, column_name, schema_name, false);
	}
	
	/**
	 * Always uses the stored database name as the catalog; a null column_name places no filter on
	 * column names. throwException decides whether an SQLException propagates or yields null.
	 */
	public List<HashMap<String, Object>> getColumns(String table_name, String column_name, String schema_name, boolean throwException) throws Exception {
		ResultSet res_columns = null;
		Connection con = null;
		List<HashMap<String, Object>> res_columns_list = null;
		try {	
			con = getConnection();
			DatabaseMetaData meta = con.getMetaData();
			res_columns = meta.getColumns(this.dbname, schema_name, table_name, column_name);
			res_columns_list = resultSetToArrayList(res_columns);
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Stack Trace :: ", e);
			if(throwException) {
				throw e;
			}
		} finally {
			try {
				if (res_columns != null)
					res_columns.close();
				if (con != null)
					con.close();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Stack Trace :: ", e);
			}
		}
		return res_columns_list;
	}

	/**
	 * Uses the database name as the catalog and no schema. An SQLException is logged and null is
	 * returned.
	 */
	public List<HashMap<String, Object>> getPrimaryKeys(String table_name) throws Exception {
		ResultSet res_pk = null;
		Connection con = null;
		List<HashMap<String, Object>> res_pk_list = null;
		try {
			con = getConnection();
			DatabaseMetaData meta = con.getMetaData();
			res_pk = meta.getPrimaryKeys(this.dbname, null, table_name);
			res_pk_list = resultSetToArrayList(res_pk);
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Stack Trace :: ", e);
		} finally {
			try {
				if (res_pk != null)
					res_pk.close();
				if (con != null)
					con.close();
			} catch (Exception e) {

			}
		}
		return res_pk_list;
	}

	public List<HashMap<String, Object>> getImportedKeys(String table_name) throws Exception {
		return this.getImportedKeys(table_name, null);
	}

	/**
	 * Returns the foreign keys this table holds that point to other tables. SQLExceptions are
	 * logged and rethrown.
	 */
	public List<HashMap<String, Object>> getImportedKeys(String table_name, String schema_name) throws Exception {
		ResultSet res_fk = null;
		Connection con = null;
		List<HashMap<String, Object>> res_fk_list = null;
		try {
			con = getConnection();
			DatabaseMetaData meta = con.getMetaData();
			res_fk = meta.getImportedKeys(this.dbname, schema_name, table_name);
			res_fk_list = resultSetToArrayList(res_fk);
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Stack Trace :: ", e);
			throw e;
		} finally {
			try {
				if (res_fk != null)
					res_fk.close();
				if (con != null)
					con.close();
			} catch (Exception e) {

			}
		}
		return res_fk_list;
	}

	/**
	 * Returns the foreign keys in other tables that point to this table; errors are handled as in
	 * getImportedKeys.
	 */
	public List<HashMap<String, Object>> getExportedKeys(String table_name, String schema_name) throws Exception{
		ResultSet res_fk = null;
		Connection con = null;
		List<HashMap<String, Object>> res_fk_list = null;
		try {
			con = this.getConnection();
			DatabaseMetaData meta = con.getMetaData();
			res_fk = meta.getExportedKeys(this.dbname, schema_name, table_name);
			res_fk_list = resultSetToArrayList(res_fk);
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Stack Trace :: ", e);
			throw e;
		} finally {
			try {
				if (res_fk != null)
					res_fk.close();
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {

			}
		}
		return res_fk_list;
	}

	/**
	 * Copies every row into a map keyed by the upper-cased column label, so callers can read
	 * "TABLE_NAME" whatever case the driver uses. When two columns share a name, the later value
	 * overwrites the earlier. An empty result gives an empty list, and the result set is left open
	 * for the caller to close.
	 */
	public static List<HashMap<String, Object>> resultSetToArrayList(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int columns = md.getColumnCount();
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(15);
		while (rs.next()) {
			HashMap<String, Object> row = new HashMap<String, Object>(columns);
			for (int i = 1; i <= columns; ++i) {
				row.put(md.getColumnName(i).toUpperCase(), rs.getObject(i));
			}
			list.add(row);
		}
		return list;
	}

    /**
     * Each entry holds the table name, plus the schema when schemas are supported and one is
     * present. For example, orders in schema public gives ["orders","public"], or just ["orders"]
     * without schema support.
     */
    public static List<String[]> getTableNamesAsList(List<HashMap<String, Object>> rsList, boolean isSchemaSupports) throws Exception {
        ArrayList<String[]> tableNames = new ArrayList<String[]>();
        for (int i = 0; i < rsList.size(); i++) {
            HashMap<String, Object> row = rsList.get(i);
            String tblName = (String) row.get("TABLE_NAME");
            String scheme = (String) ((row.get("TABLE_SCHEM") != null) ? row.get("TABLE_SCHEM").toString() : null);
            String[] tblnameWithSch = (scheme != null && isSchemaSupports) ? new String[2] : new String[1];
            tblnameWithSch[0] = tblName;
            if (scheme != null && isSchemaSupports) {
                tblnameWithSch[1] = scheme;
            }
            tableNames.add(tblnameWithSch);
        }
        return tableNames;
    }

	/**
	 * Keys each column's info by its name, with a later duplicate replacing an earlier one. A null
	 * default becomes "". IS_NULLABLE becomes "true" only for "YES"; "NO", empty and null all
	 * become "false".
	 */
	public static HashMap<String, JSONObject> getColumnInfoMap(List<HashMap<String, Object>> rsList) throws Exception {
		HashMap<String, JSONObject> colInfoMap = new HashMap<String, JSONObject>();
		for (int i = 0; i < rsList.size(); i++) {
			JSONObject colObj = new JSONObject();
			HashMap<String, Object> row = rsList.get(i);
			String colName = (String) row.get("COLUMN_NAME");
			colObj.put("DATA_TYPE", row.get("DATA_TYPE"));
			colObj.put("COLUMN_DEF", (row.get("COLUMN_DEF") != null) ? row.get("COLUMN_DEF") : "");
			colObj.put("COLUMN_DEF", (row.get("COLUMN_DEF") != null) ? row.get("COLUMN_DEF") : "");
			colObj.put("IS_NULLABLE",
					(row.get("IS_NULLABLE") != null) ? ((row.get("IS_NULLABLE").toString().equals("YES")) ? "true" : "false") : "false");
			colInfoMap.put(colName, colObj);
		}
		return colInfoMap;
	}

	public static HashMap<String, Object[]> getColumnMetaMap(ArrayList<Object[]> columnList) throws Exception
	{
		HashMap<String, Object[]> columnMetaMap = new HashMap<String, Object[]>();
		for(int i = 0; i < columnList.size(); i++)
		{
			Object[] row = columnList.get(i);
			// The key is element 4 of the row after removeFirstAndLastCharsIfStrIsEnclosed; rows
			// with equal keys keep only the last one.
			String colName = ZDBGeneralUtil.removeFirstAndLastCharsIfStrIsEnclosed(columnList.get(i)[4].toString());
			columnMetaMap.put(colName, row);
		}
		return columnMetaMap;
	}
	
	/**
	 * Keys each mismatch entry by its "colname" value; an entry without it makes getString throw.
	 */
	public static HashMap<String, JSONObject> getColumnMismatchMap(JSONArray colMismatch) throws Exception {
		HashMap<String, JSONObject> columnMismatchMap = new HashMap<String, JSONObject>();
		for(int i = 0; i < colMismatch.length(); i++){
			JSONObject colInfo = colMismatch.getJSONObject(i);
			String colName = colInfo.getString("colname");
			columnMismatchMap.put(colName, colInfo);
		}
		return columnMismatchMap;
	}
	
	public static boolean isCachingEnabled(Long dbId, ZDBRequest request) throws Exception {
		DBConfig dbconf = ZDBCacheAPI.getDBConfig(dbId, request);
		// A database without the property counts as not cached; only the text "true", in any case,
		// enables caching.
		return Boolean.parseBoolean(dbconf.getDBProp("REMOTEDB_CACHING_ENABLED", "false"));
	}
	
	/**
	 * Returns 0 when caching is off. Otherwise it uses the database's own TTL property, falling
	 * back to the global default, which is itself 120 when unset. For example, with neither value
	 * set, the result is 120. A non-numeric value throws NumberFormatException.
	 */
	public static int getTTLForCache(Long dbId, ZDBRequest request) throws Exception {
		if(!isCachingEnabled(dbId, request)) {
			return 0;
		}
		DBConfig dbconf = ZDBCacheAPI.getDBConfig(dbId, request);
		String defaultTTL = ZDBGlobalSettings.get("remotedb.caching.default.ttl", "120");
		return Integer.parseInt(dbconf.getDBProp("REMOTEDB_CACHING_TTL", defaultTTL));
	}
	
	
}
