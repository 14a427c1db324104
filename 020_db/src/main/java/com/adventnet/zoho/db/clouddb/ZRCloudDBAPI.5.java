package com.adventnet.zoho.db.clouddb;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.odatafeed.ZRODataAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVPrinter;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class ZRCloudDBAPI implements LocalDatabaseErrorCodes, ZDBPaymentErrorCodes, CloudDBConstants, SQLQueryColConstants, ZDBReportAPIConstants,ConnectorErrorCodes,ZDBCommonErrorCodes{
	
	public static void addDataSource(Long connId,Long dbId,int serviceName,int dbtype,String hostName,String sid,String instanceName,String warehouseName,String s3OutputLocation,String projectId,String refreshToken,int port,String driverClass,String jdbcUrl,String userName,String password,String cloudDBName,Boolean useSSL,Long createdTime,Long createdBy) throws Exception{
		// When connId is -10, nothing is checked or stored and the method returns silently.
		if(connId.longValue() != -10L){ 
			// Password and refresh token are not part of the match, so the same host and user with
			// a different password still counts as a duplicate and is rejected.
			boolean connExists = connectionAlreadyExists(dbId,dbtype,hostName,sid,instanceName,warehouseName,s3OutputLocation,projectId,port,driverClass,jdbcUrl,userName,cloudDBName);
			if(connExists){
				throw new ZDBException(DATA_SOURCE_ALREADY_EXISTS);
			}
			// Values are positional and match the column order of the ZRCreateCloudDataSource
			// template. Password and refresh token are stored but never used in the duplicate
			// check.
			Object[] obj = new Object[]{connId,dbId,serviceName,dbtype,useSSL,createdBy,createdTime,EARUtil.encrypt(hostName),EARUtil.encrypt(port+""),EARUtil.encrypt(userName),EARUtil.encrypt(password),EARUtil.encrypt(instanceName,false),EARUtil.encrypt(warehouseName,false),EARUtil.encrypt(s3OutputLocation,false),EARUtil.encrypt(projectId,false),EARUtil.encrypt(refreshToken,false),EARUtil.encrypt(sid,false),EARUtil.encrypt(cloudDBName,false),EARUtil.encrypt(driverClass,false),EARUtil.encrypt(jdbcUrl,false)};
			List<Object[]> varInfo = new ArrayList<Object[]>();
			varInfo.add(obj);
			String sql = SQLQueryAPI.getSQLString("ZRCreateCloudDataSource", new Object[][]{{"VARINFO",varInfo}});
			SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(connId));
		}
	}
	
	
	
	
	/**
	 * Checks if a data source is already present for the given credentials in the given database
	 * @param dbId
	 * @param dbtype
	 * @param hostName
	 * @param sid
	 * @param instanceName
	 * @param warehouseName
	 * @param s3OutputLocation
	 * @param projectId
	 * @param port
	 * @param driverClass
	 * @param jdbcUrl
	 * @param userName
	 * @param dbName
	 * @return
	 * @throws Exception
	 */
	public static boolean connectionAlreadyExists(Long dbId,int dbtype,String hostName,String sid,String instanceName,String warehouseName,String s3OutputLocation,String projectId,int port,String driverClass,String jdbcUrl,String userName,String dbName) throws Exception {
		String sql = null;
		// For this type only driver class, JDBC URL and user name identify a source. Host, port
		// and the other fields are ignored.
		if(dbtype == 28){
			// The lookup compares encrypted text, so a match is found only when encrypting the
			// same input yields the stored value.
			Object[][] connInfo = new Object[][]{{"DBID",dbId},{"DATABASETYPE",dbtype},{"ENCRYPTED_DRIVERCLASS",EARUtil.encrypt(driverClass)},{"ENCRYPTED_JDBCURL",EARUtil.encrypt(jdbcUrl)},{"ENCRYPTED_USERNAME",EARUtil.encrypt(userName)}};
			sql = SQLQueryAPI.getSQLString("ZRCheckDataSourceExistsForJDBC", connInfo);
		}else{
			Object[][] connInfo = new Object[][]{{"DBID",dbId},{"DATABASETYPE",dbtype},{"ENCRYPTED_HOSTNAME",EARUtil.encrypt(hostName)},{"ENCRYPTED_PORT",EARUtil.encrypt(port+"")},{"ENCRYPTED_INSTANCENAME",EARUtil.encrypt(instanceName)},{"ENCRYPTED_WAREHOUSENAME",EARUtil.encrypt(warehouseName)},{"ENCRYPTED_S3OUTPUTLOCATION",EARUtil.encrypt(s3OutputLocation)},{"ENCRYPTED_PROJECTID",EARUtil.encrypt(projectId)},{"ENCRYPTED_SID",EARUtil.encrypt(sid)},{"ENCRYPTED_USERNAME",EARUtil.encrypt(userName)},{"ENCRYPTED_CLOUDDATABASENAME",EARUtil.encrypt(dbName)}};
			sql = SQLQueryAPI.getSQLString("ZRCheckDataSourceExists", connInfo);
		}
		// Any non-null id counts as an existing source. The adapter is keyed by dbId here, not by
		// a connection id.
		Long connId = (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
		if(connId == null) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Populate lookup details for the foreign keys among the given tables
	 * @param connId
	 * @param dbId
	 * @param tbls
	 * @throws Exception
	 */
	public static void fetchLookup(Long connId, Long dbId, ArrayList<String> tbls) throws Exception{
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = getConnection(connId.longValue());
			DatabaseMetaData md = conn.getMetaData();
			for(String tbl : tbls) {
				// Null catalog and schema do not narrow the search, so same-named tables in
				// several schemas can all contribute keys.
				rs = md.getImportedKeys(null, null, tbl);
				while(rs.next()) {
					String pk_Tbl = rs.getString("PKTABLE_NAME");
					// Only foreign keys whose parent table is also in tbls are recorded. The match
					// is exact and case-sensitive against the names in the list.
					if(tbls.contains(pk_Tbl)) {
						String fk_Tbl = rs.getString("FKTABLE_NAME");
						String pk_Col = rs.getString("PKCOLUMN_NAME");
						String fk_Col = rs.getString("FKCOLUMN_NAME");
						// Returns null when no imported object maps to the table name, and that
						// null is passed on to addLookupDetails as is.
						Long parObjId = getObjIdForLookup(connId, pk_Tbl);
						Long childObjId = getObjIdForLookup(connId, fk_Tbl);
						ZRODataAPI.addLookupDetails(dbId, parObjId, childObjId,pk_Col, fk_Col);
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		}finally {
			if (rs != null) {
				rs.close();
			}if (conn != null) {
				conn.close();
			}
		}
	}
	
	private static Long getObjIdForLookup(Long connId, String tableName) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZRGetObjIdForLookUp", new Object[][]{{"CONNECTIONID",connId},{"ENCRYPTED_ONPREMISETBNAME",EARUtil.encrypt(tableName)}});
		Long objId = (Long) SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(connId));
		return objId;
	}
	
	/**
	 * Get list of table names from the cloud database with the given connection details
	 * @return
	 * @throws Exception
	 */
	public static List<String[]> getCloudDBTableNamesAsList(int serviceName, int dbtype,String hostName,String sid,String instanceName,String warehouseName,String s3OutputLocation,String refreshToken ,String projectId,int port,String userName,String password, String dbName,Boolean useSSL) throws Exception {
		Connection conn = null;
		ResultSet rs = null;
		List<String[]> tbNames = new ArrayList<String[]>();	
		try {
			conn = getConnection(serviceName, dbtype, hostName, sid, instanceName, warehouseName, s3OutputLocation, refreshToken, projectId, port, userName, password, dbName, useSSL);
			DatabaseMetaData dbMetaData = conn.getMetaData();
			JSONObject dbTypeObj = DbTypeUtil.getDBTypeObj(dbtype);
			Boolean schemaSupported = isSchemaSupported(dbtype);
			String[] typeArgs = dbTypeObj.getString("TABLE_TYPE").split(",");
			// The first matching flag wins. This key is read without has(), so every db type
			// object must define it or getString throws.
			if(dbTypeObj.getString("SEND_USER_NAME_FOR_TABLES_LIST").equals("TRUE")){
				// The user name is upper-cased and used as the schema pattern.
				rs = dbMetaData.getTables(null, userName.toUpperCase(), null, typeArgs);
			} else if(dbTypeObj.has("SEND_DBNAME_AS_SCHEMA_PATTERN") && dbTypeObj.getString("SEND_DBNAME_AS_SCHEMA_PATTERN").equals("TRUE")) {
				rs = dbMetaData.getTables(null, dbName, null, typeArgs);
			} else if(dbTypeObj.has("SEND_DBNAME_AS_CATALOG") && dbTypeObj.getString("SEND_DBNAME_AS_CATALOG").equals("TRUE")) {
				rs = dbMetaData.getTables(dbName, null, null, typeArgs);
			} else if(dbTypeObj.has("SEND_DBNAME_IN_CAPS_AS_CATALOG") && dbTypeObj.getString("SEND_DBNAME_IN_CAPS_AS_CATALOG").equals("TRUE")) {
				rs = dbMetaData.getTables(dbName.toUpperCase(), null, null, typeArgs);
			}
			else{
				rs = dbMetaData.getTables(null, null, null, typeArgs);
			}
			/* For service 11, skip tables whose TABLE_CAT does not match the projectId */
			while(rs.next()){
				if(serviceName == 11) {
					if(!rs.getString("TABLE_CAT").equalsIgnoreCase(projectId)) {
						continue;
					}
				}
				String scheme = rs.getString("TABLE_SCHEM");
				String tblname = rs.getString("TABLE_NAME");
				// The shape encodes the schema: {"orders","dbo"} when the schema is reported and
				// supported, {"orders",null} when it is reported but not supported, and {"orders"}
				// when it is absent. Consumers must test both the length and the element, as
				// checkIfSchemaInfoPresent does.
				String[] tblNmaeWithScheme =scheme != null ? new String[2]:new String[1];
				tblNmaeWithScheme[0]=tblname;
				if(scheme != null && schemaSupported) {
					tblNmaeWithScheme[1] = scheme;
				}
				tbNames.add(tblNmaeWithScheme);
			}
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			if (conn != null) {
				conn.close();
			}
			if (rs != null) {
				rs.close();
			}
		}

		return tbNames;
	}
	
	/**
	 * Get list of tables from Cloud with connId
	 * @param connId
	 * @return
	 * @throws Exception
	 */
	public static List<String[]> getCloudDBTableNamesAsList(Long connId) throws Exception{
		List<String[]> tbNames = new ArrayList<String[]>();	
		ResultSet rs = null;
		Connection conn = null;
		try{
			conn = getConnection(connId.longValue());
			Object[] connDetails = getCloudDBDataSourceDetails(connId);
			DatabaseMetaData dbMetaData = conn.getMetaData();
			// connDetails is positional. Index 3 is the db type, index 6 is upper-cased as the
			// schema pattern, and index 10 is the schema pattern when index 2 equals 10.
			Boolean schemaSupported = isSchemaSupported((Integer)connDetails[3]);
			JSONObject dbTypeObj = DbTypeUtil.getDBTypeObj((Integer)connDetails[3]);
			String[] typeArgs = dbTypeObj.getString("TABLE_TYPE").split(",");
			
			// This overload does not apply the DBNAME flags or the TABLE_CAT filter used by the
			// overload that takes explicit connection details.
			if(DbTypeUtil.getDBTypeObj((Integer)connDetails[3]).getString("SEND_USER_NAME_FOR_TABLES_LIST").equals("TRUE")){
				rs = dbMetaData.getTables(null, ((String)connDetails[6]).toUpperCase(), null, typeArgs);
			}else if(((Integer)connDetails[2]).intValue() == 10){
				rs = dbMetaData.getTables(null, (String) connDetails[10], null, typeArgs);	
			}else{
				rs = dbMetaData.getTables(null, null, null, typeArgs);
			}
			
			while(rs.next()) {
				String scheme = rs.getString("TABLE_SCHEM");
				String tblname = rs.getString("TABLE_NAME");
				String[] tblNmaeWithScheme = scheme != null ? new String[2]:new String[1];
				tblNmaeWithScheme[0]=tblname;
				if(scheme != null && schemaSupported) {
					tblNmaeWithScheme[1] = scheme;
				}
				tbNames.add(tblNmaeWithScheme);
			}
			return tbNames;
		}
		catch(Exception e){
			throw e;
		}finally {
			if(conn != null) {
				conn.close();
			}
			if(rs != null) {
				rs.close();
			}
		}
	}
	
	/**
	 * get report table name associated with object id
	 * @param objId
	 * @return
	 * @throws Exception
	 */
	private static String getZRtableNameFromObjid(Long objId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("GetZRTableNameFromObjid", new Object[][]{{"OBJID",objId}});
		String tbName = (String) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
		return tbName;
	}
	
	/**
	 * Get the Respective Cloud Table Name Using ObjectID
	 * @param objid
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static String getSourceTableNameFromObjid(Long objid,ZDBRequest req) throws Exception{
		ViewConfig vc = ZDBCacheAPI.getConfig(objid, req);
		Object[] importProps = vc.getScheduleSet();
		// Index 30 must stay in step with the layout returned by getScheduleSet, as must 32 and 29
		// in the methods below.
		return (String) importProps[30];
	}
	
	/**
	 * Retrieves source query from the object Id
	 * @param objid
	 * @param req
	 * @return source query
	 * @throws Exception
	 */
	public static String getSourceQueryFromObjid(Long objid,ZDBRequest req) throws Exception{
		ViewConfig vc = ZDBCacheAPI.getConfig(objid, req);
		Object[] impProps = vc.getScheduleSet();
		return (String) impProps[32];
	}
	
	/**
	 * Get the fetch Data fetch type from the object Id
	 * @param objid
	 * @param req
	 * @return
	 * @throws Exception
	 */
	public static Integer getFetchDataFetchTypeFromObjid(Long objid,ZDBRequest req) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig(objid, req);
		Object[] importProps = vc.getScheduleSet();
		return (Integer) importProps[29];
	}
	
	/**
	 * get Cloud DB type from connection Id
	 * @param connId
	 * @return
	 * @throws Exception
	 */
	public static Integer getDBTypeFromConnId(Long connId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZRGetDBTypeFromConnId", new Object[][]{{"CONNECTIONID",connId}});
		Integer dbtype = (Integer) SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(connId));
		return dbtype;
	}
	
	private static long getObjectAsLong(Object obj) {
		String valAsStr = String.valueOf(obj);
		return Long.parseLong(valAsStr);
	}
	
	/**
	 * Check whether schema is required or not
	 * @param dbtype
	 * @return
	 * @throws Exception
	 */
	public static Boolean isSchemaSupported(int dbtype) throws Exception {
		return DbTypeUtil.getDBTypeObj(dbtype).getString("SCHEMA_REQUIRED").equals("TRUE");
	}
	
	/**
	 * To get sample query for the given table name
	 *
	 */
	public static String getSampleQuery(int dbtype,String[] tblNamewithSchema) throws Exception{
		return getSampleQuery(dbtype, tblNamewithSchema, checkIfSchemaInfoPresent(tblNamewithSchema), null);
	}
	
	public static String getSampleQuery(int dbtype,String[] tblNamewithSchema, String databaseName) throws Exception{
		return getSampleQuery(dbtype, tblNamewithSchema, checkIfSchemaInfoPresent(tblNamewithSchema), databaseName);
	}
	
	// Escapes '$' so that the name is taken literally as a replaceAll replacement
	public static String escapeRegexReplacementParam(String tblName) {
		// replaceAll treats '$' in the replacement as a group reference. For example, "T$1"
		// becomes "T\$1" so it is inserted literally instead of failing or pulling in group 1.
		if(tblName.contains("$")) {
			tblName = tblName.replace("$", "\\$");
		}
		
		return tblName;
	}
	
	/**
	 * To get sample query for the given table name and it's schema
	 * @param dbtype
	 * @param tblNamewithSchema
	 * @param containsSchema
	 * @param databaseName
	 * @return
	 * @throws Exception
	 */
	public static String getSampleQuery(int dbtype,String[] tblNamewithSchema, boolean containsSchema, String databaseName) throws Exception{
		// A caller passing containsSchema as true must supply at least two elements, or indexing
		// [1] throws.
		return getSampleQuery(dbtype, tblNamewithSchema[0], containsSchema ? tblNamewithSchema[1] : null, databaseName);
	}
	
	public static String getSampleQuery(int dbtype,String tableName, String schemaName, String databaseName) throws Exception {
		String query = null;
		if(schemaName == null){
			query = DbTypeUtil.getDBTypeObj(dbtype).getString("SAMPLE_QUERY");
			// The template comes from the db type object, so each type must define SAMPLE_QUERY
			// and SAMPLE_QUERY_WITH_SCHEMA.
			query = query.replaceAll("<TABLENAME>", escapeRegexReplacementParam(tableName));
		}
		else {
			query = DbTypeUtil.getDBTypeObj(dbtype).getString("SAMPLE_QUERY_WITH_SCHEMA");
			query = query.replaceAll("<TABLENAME>", escapeRegexReplacementParam(tableName));
			query = query.replaceAll("<SCHEMANAME>", escapeRegexReplacementParam(schemaName));
		}
		// Without a databaseName, any <DATABASENAME> placeholder is left in the query text
		// unchanged.
		if(databaseName != null && query.contains("<DATABASENAME>")) {
			query = query.replaceAll("<DATABASENAME>", escapeRegexReplacementParam(databaseName));
		}
		return query;
	}
	
	private static boolean checkIfSchemaInfoPresent(String[] tblName) {
		// This also treats {"t", null} as having no schema, which covers arrays sized for a schema
		// that was not supported.
		return tblName.length > 1 && tblName[1] != null;
	}
	
	private static String[] getSchemaNameAndTableName(String tblName) {
		String[] tableNameWithSchema = new String [2];
		return tableNameWithSchema;
	}

	/**
	 * To get select query for the given table name
	 * @param dbtype
	 * @param tblNamewithSchema
	 * @return
	 * @throws Exception
	 */
	public static String getSelectTableQuery(int dbtype,String[] tblNamewithSchema) throws Exception{
		return getSelectTableQuery(dbtype, tblNamewithSchema, checkIfSchemaInfoPresent(tblNamewithSchema), null);
	}
	
	public static String getSelectTableQuery(int dbtype,String[] tblNamewithSchema, String databaseName) throws Exception{
		return getSelectTableQuery(dbtype, tblNamewithSchema, checkIfSchemaInfoPresent(tblNamewithSchema), databaseName);
	}
	
	/**
	 * To get select query for the given table name and it's schema(if any)
	 * @param dbtype
	 * @param tblNamewithSchema
	 * @param schemaNamePresent
	 * @param databaseName
	 * @return
	 * @throws Exception
	 */
	public static String getSelectTableQuery(int dbtype,String[] tblNamewithSchema, boolean schemaNamePresent, String databaseName) throws Exception {
		return getSelectTableQuery(dbtype, tblNamewithSchema[0], schemaNamePresent ? tblNamewithSchema[1] : null, databaseName);
	}
	
	public static String getSelectTableQuery(int dbtype,String tableName, String schemaName, String databaseName) throws Exception {
		String query = null;
		if(schemaName == null) {
			query = DbTypeUtil.getDBTypeObj(dbtype).getString("SELECT_TABLE_QUERY");
			query = query.replaceAll("<TABLENAME>", escapeRegexReplacementParam(tableName));
		}else {
			query = DbTypeUtil.getDBTypeObj(dbtype).getString("SELECT_TABLE_QUERY_WITH_SCHEMA");
			query = query.replaceAll("<TABLENAME>", escapeRegexReplacementParam(tableName));
			query = query.replaceAll("<SCHEMANAME>", escapeRegexReplacementParam(schemaName));
		}
		
		if(databaseName != null && query.contains("<DATABASENAME>")) {
			query = query.replaceAll("<DATABASENAME>", escapeRegexReplacementParam(databaseName));
		}
		
		return query;
	}
	
	/************************************
	 * For CSV data fetch
	 ************************************/
	/**
	 * Get column count from ResultSet
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private static int getColCountFromRS(ResultSet rs) throws SQLException{
		ResultSetMetaData rsMetaData = null;
		rsMetaData = rs.getMetaData();
		return rsMetaData.getColumnCount();
	}

	/**
	 * Get array of column type from ResultSet
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private static Integer[] getColumnTypesFromRS(ResultSet rs) throws SQLException{
		ResultSetMetaData rsMetaData = null;
		rsMetaData = rs.getMetaData();
		int colCount = getColCountFromRS(rs);
		// Slot 0 is left empty so indices line up with JDBC's 1-based column numbers.
		Integer[] colTypes = new Integer[colCount+1];
		for(int c =1;c<=colCount;c++){
			colTypes[c] = rsMetaData.getColumnType(c);
		}
		return colTypes;
	}

	/**
	 * Write column name in CSV file
	 * @param hm
	 * @param csvPrinter
	 * @param rs
	 * @param isColumnChkNeeded
	 * @param viewName
	 * @throws SQLException
	 * @throws Exception
	 */
	public static void writeColumnName(Map<String,Object> hm, CSVPrinter csvPrinter, ResultSet rs, Boolean isColumnChkNeeded, String viewName) throws SQLException, Exception{
		int maxColCnt = (Integer) hm.get("MAX_COLUMN_COUNT");
		ResultSetMetaData rsMetaData = null;
		rsMetaData = rs.getMetaData();
		int colCount = getColCountFromRS(rs);
		// There are two limits. Up to MAX_COLUMN_COUNT always passes, and beyond it up to
		// MAX_COLUMN_COUNT_FOR_USR is allowed. With 200 and 500, a 300-column result passes and a
		// 600-column one throws. When isColumnChkNeeded is false there is no limit, and it must
		// not be null because it is unboxed.
		if(isColumnChkNeeded && colCount > maxColCnt) {
			maxColCnt = (Integer) hm.get("MAX_COLUMN_COUNT_FOR_USR");
			if(colCount > maxColCnt){
				throw new ZDBException(ZDBImportErrorCodes.NUMBER_OF_FIELDS_EXCEEDS_SIZE,new Object[]{maxColCnt,colCount,hm.get("SUPPORT_MAID_ID")}, null, viewName);
			}
		}
		for(int i=1;i<=colCount;i++){
			// Labels are used, so query aliases become the CSV header instead of underlying column
			// names.
			csvPrinter.print(rsMetaData.getColumnLabel(i));
		}
		csvPrinter.println();
	}



	/**
	 * Writes each record in CSV file
	 * @param colCount
	 * @param colTypes
	 * @param csvPrinter
	 * @param rs
	 * @throws Exception
	 */
	private static void writeRecordInFile(int colCount, Integer[] colTypes, CSVPrinter csvPrinter, ResultSet rs) throws Exception {
		// 12 = VARCHAR, 93 = TIMESTAMP, 91 = DATE (java.sql.Types)
		for(int i=1;i<=colCount;i++){
			// colTypes must come from the same ResultSet, with colCount entries starting at index
			// 1.
			int type = colTypes[i];
			if(type==12){
				String strData = rs.getString(i);
				// SQL NULL is written as an empty field, so it cannot be told apart from an empty
				// string in the CSV.
				csvPrinter.print(strData == null ? "" : strData);
			}else if(type == 93){
				Timestamp t = rs.getTimestamp(i);
				DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				String formattedDate = t == null ? "" : df.format(t);
				csvPrinter.print(formattedDate);
			}else if (type==91){
				java.sql.Date t = rs.getDate(i);
				// DATE columns share the timestamp pattern, so their values also carry a time
				// part.
				DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				String formattedDate = t == null ? "" : df.format(t);
				csvPrinter.print(formattedDate);
			}else{
				Object obj = rs.getObject(i);
				// Values of other types are trimmed, while VARCHAR values keep their surrounding
				// whitespace.
				csvPrinter.print(obj == null ? "" : obj.toString().trim());
			}
		}

	}
}
