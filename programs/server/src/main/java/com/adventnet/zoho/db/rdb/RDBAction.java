/*
 * Serves the remote-database (RDB) requests of a Struts action, keyed by the ZDBACTION parameter.
 * execute handles reads such as listing remote databases, tables and columns, connection details
 * and checks, remap validation and sync status, and writes each result as JSON to the response;
 * executeInTxn handles changes such as design sync, sync scheduling, column remapping and creating
 * local tables from remote ones. Connection data moves as an Object[] conDet array that
 * RemoteDBAPI loads from stored settings or from the request and turns into a metadata fetcher for
 * the remote database. New columns are first described as a "<data><T .../></data>" XML document,
 * which addNewColumn turns into metadata rows. Remote names are stored wrapped in "$#" markers,
 * with any schema joined to the table by "__SEPARATOR__".
 */
package com.adventnet.zoho.db.rdb;

import com.adventnet.zoho.db.qa.RemoteDBQa;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.clouddb.DbTypeUtil;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAction;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.TxnAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.MetaDataAction;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.rel.model.MultiColLookup;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.modeling.lookup.ZRLookupAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RDBAction extends TxnAction implements ZDBMetaDataConstants, SQLQueryColConstants {
	private static final Logger LOGGER=Logger.getLogger(RDBAction.class.getName());
	public static final int   FKC_TABLE_ID 			= 0;
	public static final int   FKC_TABLE_NAME 		= 1;
	public static final int FKC_TABLE_DISP_NAME = 2;
	public static final int   FKC_PK_COL_ID 		= 3;
	public static final int   FKC_PK_COL_NAME 		= 4;
	public static final int   FKC_COL_ID 			= 5;
	public static final int   FKC_COL_DISP_NAME		= 6;
	public static final int   FKC_SUBTYPE 			= 7;
	public static final int   FKC_OBJID 			= 8;
	
	public static final int CONNECTIONID = 0;
	public static final int DBNAME = 1;
	public static final int DBID = 2;
			
    /**
     * Picks one read-only branch by ZDBACTION, and most branches print a JSON body after setting
     * the content type with a download-style file name. An unmatched action writes nothing. In
     * every case the writer is flushed and control passes to TxnAction.execute.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	
    	ZDBRequest req = new ZDBRequestHttpImpl(request);
    	String action = req.getRequiredParam("ZDBACTION");
    	
		if(action.equals("GETDATABASES")){
			JSONObject resultObj = getDatabases(req);
			ZDBReportClientAPIUtil.setJSONContentType(response, "GETDATABASES.txt");
			response.getWriter().print(resultObj.toString());
    	    }

		 else if(action.equals("GETTABLES")){
			List<String[]> tbNames = getTables(req);
			JSONArray tablesresult = ZRCloudDBAction.writeTableNamesAndSchemaAsJson(tbNames);
			ZDBReportClientAPIUtil.setJSONContentType(response, "GETTABLES.txt");
			response.getWriter().print(tablesresult.toString());
    	    }
		
		else if(action.equals("GETMAP")){
			// new Long(...) on a raw parameter throws NumberFormatException when DBID is missing
			// or not numeric, unlike getRequiredLongParam used by other branches.
			Long dbId = new Long(req.getParameter("DBID"));
			JSONObject result = getMap(dbId,req);
			ZDBReportClientAPIUtil.setJSONContentType(response, "GETMAP.txt"); //no i18n
			response.getWriter().print(result.toString());
    	}
		else if(action.equals("TABLENAMES")){
			// DBID is optional here and is passed on as null when absent.
			Long dbId = req.getOptionalLongParam("DBID");
			JSONObject result = genTableNames(dbId);
			ZDBReportClientAPIUtil.setJSONContentType(response, "TABLENAMES.txt");
			response.getWriter().print(result.toString());
		}
		else if(action.equals("COLUMNNAMES")){
			Long dbId = req.getOptionalLongParam("DBID");
			String tabName = req.getRequiredParam("TABLENAME").toString();
			JSONArray colNames = new JSONArray();
			genColumnNames(colNames, dbId, tabName);
			ZDBReportClientAPIUtil.setJSONContentType(response, "COLUMNNAMES.txt");
			response.getWriter().print(colNames.toString());
		}
		else if(action.equals("GETCONNECTIONDETAILS")){
			Long dbId = req.getOptionalLongParam("DBID");
			JSONObject result = genConnDetails(dbId,req);
			ZDBReportClientAPIUtil.setJSONContentType(response, "GETCONNECTIONDETAILS.txt");
			response.getWriter().print(result.toString());
		}
		else if(action.equals("EDITCONNECTION")){
			editConnection(req);
		}
		else if(action.equals("CHECKCONNECTION")){
			Long dbId = req.getRequiredLongParam("DBID");
			boolean isFromEdit = req.getRequiredBooleanParam("ISFROMEDIT");
			// ISFROMEDIT true tests the connection values in the request without saving them.
			// ISFROMEDIT false tests the connection stored for DBID. DBID is required in both
			// cases even though the edit path ignores it.
			if(isFromEdit){
				checkEditConnection(req);
			}
			else{
				checkRDBConnection(dbId);
			}
		}
		else if(action.equals("VALIDATETABLEREMAP")){
			Long dbId = new Long(req.getParameter("DBID"));
			Long objId = new Long(req.getParameter("OBJID"));
			String tableName = req.getParameter("TABLENAME");
			String schemaName = req.getParam("SCHEMANAME", null);//no i18n
			JSONObject colMismatch = validateColumnDetails(dbId, objId, tableName,schemaName, req);
			ZDBReportClientAPIUtil.setJSONContentType(response, "VALIDATETABLEREMAP.txt");
			response.getWriter().print(colMismatch.toString());
		}
		else if(action.equals("VALIDATECOLUMNDETAILS")){
			Long dbId = req.getRequiredLongParam("DBID");
			String objIds = req.getRequiredParam("OBJIDS");
			String tableNames = req.getRequiredParam("TABLENAMES");
			// Both lists split on commas with any surrounding whitespace and are paired by
			// position. For example OBJIDS "11, 12" and TABLENAMES "orders,items" validate object
			// 11 against orders and object 12 against items, keyed by "11" and "12". A shorter
			// TABLENAMES list makes get(i) throw IndexOutOfBoundsException.
			List<String> objIdsList = Arrays.asList(objIds.split("\\s*,\\s*"));
			List<String> tableNameList = Arrays.asList(tableNames.split("\\s*,\\s*"));
			JSONObject mismatchObj = new JSONObject();
			for(int i = 0; i < objIdsList.size(); i++){
				JSONObject mismatchInfo = validateColumnDetails(dbId,new Long(objIdsList.get(i)), tableNameList.get(i), req);
				mismatchObj.put(objIdsList.get(i), mismatchInfo);
			}
			ZDBReportClientAPIUtil.setJSONContentType(response, "VALIDATECOLUMNDETAILS.txt");
			response.getWriter().print(mismatchObj.toString());
		}else if (action.equals("GETREMAPTABLES")){
			Long dbId = new Long(req.getParameter("DBID"));
			List<String[]> result = getRemapTables(dbId, req);
			JSONArray tablesresult = ZRCloudDBAction.writeTableNamesAndSchemaAsJson(result);
			ZDBReportClientAPIUtil.setJSONContentType(response, "GETREMAPTABLES.txt");
			response.getWriter().print(tablesresult.toString());
		}
		else if(action.equals("LOADDATATOCLOUDQA")){
			// The QA actions only forward their parameters to RemoteDBQa and print nothing, so the
			// client gets an empty body on success.
			String sqlFile = req.getRequiredParam("SQLFILE");
			String dbName = req.getRequiredParam("DBNAME");
			int dbtype = req.getRequiredIntParam("DBTYPE");	
			int serviceName = req.getRequiredIntParam("SERVICENAME");		
			RemoteDBQa.executeSqlScript(sqlFile, dbName, dbtype, serviceName,req);
		}
		else if(action.equals("ALTERTABLENAMEQA")){
			String tableName = req.getRequiredParam("TABLENAME");
			String alterName = req.getRequiredParam("ALTERNAME");	
			String dbName = req.getRequiredParam("DBNAME");
			int dbtype = req.getRequiredIntParam("DBTYPE");	
			int serviceName = req.getRequiredIntParam("SERVICENAME");	
			RemoteDBQa.executeAlterTableName(tableName, alterName, dbName, dbtype, serviceName, req);
		}
		else if(action.equals("GETRDBTABLELIST")){
			Long dbId = req.getRequiredLongParam("DBID");
			// Lists the tables already registered in local metadata for DBID, not the tables on
			// the remote server.
			String sql = SQLQueryAPI.getSQLString("ZDBListTablesInDB", new Object[][]{{"DBID",dbId}});
		    List<Object[]> tables = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
			JSONArray tableArray = writeTableNamesAsJsonArray(tables);
			ZDBReportClientAPIUtil.setJSONContentType(response, "GETTABLELIST.txt");
			response.getWriter().print(tableArray.toString());
		}
		else if(action.equals("GETSYNCDETAILS")){			
			Long dbId = req.getRequiredLongParam("DBID");
			// getSyncDetails returns the sync-details row, with the status at index 1 and the
			// stored detail at index 2. This branch expects the row to exist, as written by
			// updateSyncDesignDetailsTable.
			Object result[] = getSyncDetails(dbId);
			Integer syncStatus =(Integer)result[1];
			JSONObject jsonObject;
			// Statuses 0 and 1 become a localized message. Any other status has its stored detail
			// text parsed as a JSON object, so that text must be valid JSON.
			if (syncStatus == 0 || syncStatus == 1) {
				jsonObject = getSyncDetailsJson(syncStatus, req);
			}
			else {
				jsonObject = new JSONObject(String.valueOf(result[2]));
			}
			ZDBReportClientAPIUtil.setJSONContentType(response, "GETSYNCDETAILS.txt");
			response.getWriter().print(jsonObject.toString());
		}
		response.getWriter().flush();
		return super.execute(mapping, form, request, response);
    }

    /**
     * Handles the actions that change metadata, called through the TxnAction transaction path. It
     * always returns null, so the response is only what each branch printed.
     */
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	
    	ZDBRequest req = new ZDBRequestHttpImpl(request);
    	String action = req.getRequiredParam("ZDBACTION");
    	
		if(action.equals("SYNCDESIGN")){
			Long dbId = new Long(req.getParameter("DBID"));
			JSONObject result = syncDesign(dbId,req);
			// getChanges, run inside syncDesign, stores the sync time with req.setAttribute. This
			// line reads it back from the servlet request, so it must come after syncDesign. If
			// the attribute were absent, toString would throw.
			updateSyncTime(dbId,new Long(request.getAttribute("syncTime").toString()));
			Object conDet[] = RemoteDBAPI.getDBConnectionMapDetails(dbId);
			// Index 5 of the connection array holds the remote database name; editConnection also
			// overwrites that slot from RDBNAME.
			String rdbname = (String) conDet[5];
			result.put("rdbName", rdbname);
			ZDBReportClientAPIUtil.setJSONContentType(response, "SYNCDESIGN.txt");
			response.getWriter().print(result.toString());
		}
    	if(action.equals("SYNCDESIGNSCHEDULE")){
			Long dbId = req.getRequiredLongParam("DBID");
			Long connectionId = req.getRequiredLongParam("CONNECTIONID");
			// Schedules a one-time background sync and then records status 0 for this connection.
			// GETSYNCDETAILS later maps status 0 to a localized message.
			createRemoteDBDesignSyncSchedule(dbId,ZDBSecurityAPI.getZUID());
			updateSyncDesignDetailsTable(connectionId, dbId, 0);
			response.getWriter().print(I18NAPI.g(req,"zrpt.javaerr.rdb.sync_design.schedule"));
		}
		else if(action.equals("REMAPCOLUMNS")){
			String param = req.getRequiredParam("COLINFO");
			Boolean renameTable = req.getRequiredBooleanParam("RENAMETABLEOBJECT");
			JSONArray colInfo = new JSONArray(param);
			JSONObject result = new JSONObject();
			remapColumns(result,req,colInfo);
			if(renameTable){
				Long objId = new Long(req.getParameter("OBJID"));
				HashMap hm = new HashMap();
				String remoteTableName = req.getRequiredParam("RTABLENAME");
				// The new table name gets the same "$#" wrapping as other remote names, and on
				// on-premise builds a "_" plus DBID suffix. For example RTABLENAME "orders" with
				// DBID 42 on-premise gives "$#orders$#_42", or "$#orders$#" otherwise.
				remoteTableName = "$#"+remoteTableName+"$#"+(ZDBUtil.IS_ONPREMISE_BUILD?"_"+ZDBCacheAPI.getConfig(objId,req).getDBID():"");
				MetaDataAction.renameTableObject(objId, remoteTableName, System.currentTimeMillis(), hm, req);
			}
			ZDBReportClientAPIUtil.setJSONContentType(response, "REMAPCOLUMNS.txt");
			response.getWriter().print(result.toString());
    	}
		else if(action.equals("CREATEREMOTETABLEWITHKEYS")){
			Long dbId = req.getRequiredLongParam("DBID");
			String table_array_string = req.getRequiredParam("TABLEARRAY");
			JSONArray result = createRemoteTableWithKeys(dbId, table_array_string, req);	
			ZDBReportClientAPIUtil.setJSONContentType(response, "CREATEREMOTETABLEWITHKEYS.txt");
			response.getWriter().print(result.toString());
		}
		return null;
	}
 
	/**
	 * Each map returned by getDatabases can hold several entries, and every value from every map
	 * is added to dblist, in iteration order. connecteddb reports SID when that parameter is
	 * present and RDBNAME otherwise.
	 */
	private static JSONObject getDatabases(ZDBRequest req) throws Exception{
		String rdbName = req.getParam("RDBNAME");
		String sid = req.getParam("SID");
		Object conDet[] = RemoteDBAPI.getConnectionDetails(req);
		RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet);
		List result = mdf.getDatabases();
		JSONObject resultObj = new JSONObject();
		JSONArray dbNameArr = new JSONArray();
		for(int i = 0 ; i < result.size() ;i++){
			HashMap resultMap = (HashMap) result.get(i); 
			Iterator it = resultMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry  mapElement = (Map.Entry)it.next();
				Object dbName = mapElement.getValue(); 
				dbNameArr.put(dbName);
			}
		}
		resultObj.put("connecteddb", sid != null ? sid : rdbName);
		resultObj.put("dblist", dbNameArr);
		return resultObj;
	}

	/**
	 * To return the connection details for a particular DB configured
	 * @param dbId Db object Id for the database for which connection needs to be returned
	 * @return JsonObject containing all the connection details but the password
	 * @throws Exception
	 */
	public static JSONObject genConnDetails(Long dbId,ZDBRequest request) throws Exception{
		// The connection array is positional. This method reads index 0 as the connection id, 1 as
		// host, 2 as port, 3 as user name, 5 as remote DB name, 6 as service, 7 as DB type, 11 as
		// created time, 13 as last sync time, 14 as SSL flag, 15 as instance and 16 as SID. Index
		// 4 is never copied into the result.
		Object conDet[] = RemoteDBAPI.getDBConnectionMapDetails(dbId);
		Long conId = (Long)conDet[0];
        String rdbname = (String) conDet[5];            
        
        Integer dbtype = (Integer)conDet[7];
        
        // Host, user name and port are converted with toString, so a null in any of those slots
        // throws NullPointerException.
        String conHost = conDet[1].toString();
        String conUsername = conDet[3].toString();
        String conPort = conDet[2].toString(); 
        Integer servicename = (Integer) conDet[6];
        Long createdtime = (Long) conDet[11];
        Long lastsynctime = (Long) conDet[13];
		String sid = (String) conDet[16];
		String instance = (String) conDet[15];
        
        JSONObject connection = new JSONObject();
        connection.put("host", conHost);
        connection.put("port", conPort);
        connection.put("username", conUsername);
        connection.put("dbname", rdbname);
        connection.put("conid", conId.toString());
        connection.put("dbtype", dbtype);
        connection.put("servicename", servicename); 
        connection.put("createdtime", createdtime); 
        connection.put("lastsynctime", lastsynctime); 
		connection.put("sid",sid);
		connection.put("instance",instance);

		connection.put("useSSL",(Boolean) conDet[14]);

        // The readable type name comes from the DB type's DISPLAY_NAME_KEY resource, localized for
        // this request.
        connection.put("dbtypename", I18NAPI.g(request,DbTypeUtil.getDBTypeObj(dbtype.intValue()).getString("DISPLAY_NAME_KEY"))); //no i18n
		
        return connection;
	}
	/**
	 * To edit the connection params of an existing DB connection
	 * @param req The request obj containing the new db conn params
	 * @throws Exception
	 */
	public static void editConnection(final ZDBRequest req) throws Exception{
		// Rejects callers that are not logged in before anything is read or saved.
		ZDBSecurityAPI.checkAndThrowNeedsLoginException();
		final Long conId = req.getRequiredLongParam("CONNECTIONID");
		final Long zuid = ZDBSecurityAPI.getZUID();
		final Long modTime = System.currentTimeMillis();
		Object[] conDet = RemoteDBAPI.getConnectionDetails(req);
        // The connection array is built from the request, then its remote-DB-name slot is set from
        // the required RDBNAME, so a missing RDBNAME fails before any write.
        conDet[5] = req.getRequiredParam("RDBNAME");
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			public boolean executeCode(Object callBackData) throws Exception {
				return ZDBMetaDataAPI.editRemoteDBdetails(conId, conDet, zuid, modTime);
			}
		};
		// Runs the update in a new transaction through the callback. The values it needs are
		// captured as final or effectively final locals, as the anonymous class requires.
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
	}
	
	/**
	 * To edit the connection params of an existing DB connection
	 * @param req The request obj containing the new db conn params
	 * @throws Exception
	 */
	public static void editConnection(final ZDBRequest req,Long dbId) throws Exception{
		String hostName = req.getRequiredParam("HOST");
		int port = Integer.parseInt(req.getOptionalParameter("PORT",5));
		String userName = req.getRequiredParam("USERNAME");
		String password = req.getRequiredParam("PASSWORD");
		String cloudDBName = req.getParam("RDBNAME", "");
		Long connId = req.getRequiredLongParam("CONNECTIONID");
		int dbtype = req.getRequiredIntParam("DBTYPE");
		int serviceName = req.getRequiredIntParam("SERVICENAME");
		boolean useSSL = req.getBooleanParam("USESSL",Boolean.FALSE);
		String instanceName = req.getParam("INSTANCENAME", "");
		String sid = req.getParam("SID", "");
		ZRCloudDBAPI.editCloudDBDataSource(connId,dbId,serviceName,dbtype,hostName,sid,instanceName,"","","","",port,"","",userName,password,cloudDBName,useSSL,req.getZUID(),null); //No I18N
	}
	/**
	 * Used to check whether a DB is connectable or not
	 * @param dbId Db object Id for the DB whose connection needs to te established
	 * @throws Exception
	 */
	public static void checkRDBConnection(Long dbId) throws Exception{
		Object conDet[] = RemoteDBAPI.getDBConnectionMapDetails(dbId);
		RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet); 
		mdf.checkConnection(); 
	}
	
	/**
	 * Used to check whether a DB is connectable or not, without saving the db params in db
	 * @param req The request obj containing the db conn params
	 * @throws Exception
	 */
	public static void checkEditConnection(ZDBRequest req) throws Exception{
		Object conDet[] = RemoteDBAPI.getConnectionDetails(req);
		RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet); 
		mdf.checkConnection(); 
	}
	
	/**
	 * Creates the table in the created DB
	 * @param dbId Db object Id for the database where the table needs to be created
	 * @param table_array_string list of tables that needs to created
	 * @return Actionforward object that will be returned to the page
	 * @throws Exception
	 */
	private static ActionForward createRemoteTables(Long dbId, String table_array_string, ZDBRequest req) throws Exception{
		createRemoteTableWithKeys(dbId,table_array_string, req);
		return new ActionForward(req.getReportsContextName()+"/ZDBListObjectsForDB.cc?DBID="+dbId+"&RELATED=Folder&NAVIGTYPE=Folder"); //No I18N
	}
	
	/**
	 * Creates the table in the created DB
	 * @param dbId Db object Id for the database where the table needs to be created
	 * @param table_array_string list of tables that needs to created
	 * @return JSONArray obj that will be returned to the page
	 * @throws Exception
	 */ 
	private static JSONArray createRemoteTableWithKeys(Long dbId, String table_array_string, ZDBRequest req) throws Exception{
		Object conDet[] = null;
		// The presence of EDITCONNANDCREATE, with any value, saves the edited connection first and
		// then uses the request's connection values. Without it, the stored connection for dbId is
		// used.
		if(req.getParam("EDITCONNANDCREATE")!=null){
			editConnection(req,dbId);
			conDet = RemoteDBAPI.getConnectionDetails(req);
		}
		else{
			conDet = RemoteDBAPI.getDBConnectionMapDetails(dbId);
		}
		return createRemoteTables(dbId,table_array_string, conDet, req);
	}
	
	/**
	 * Creates tables in the DB and returns the JSONarray obj that is returned to the page
	 * @param dbId Db object Id for the database where the table is to be creted
	 * @param table_array_string list of tables that needs to created
	 * @param conDet details required for connecting to the DB
	 * @return JSONArray obj obj that is returned to the page
	 * @throws Exception
	 */ 
	public static JSONArray createRemoteTables(Long dbId, String table_array_string, Object conDet[], ZDBRequest req) throws Exception{
		RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet); 
		List<HashMap<String,Object>> res_columns = null;
		List<HashMap<String,Object>> res_keys = null;
		String current_table = null;
		// TABLEARRAY is a JSON array such as
		// [{"TBNAME":"orders","SCHEMA":"sales"},{"TBNAME":"items"}]. A missing or blank SCHEMA is
		// replaced by the "_NO_SCHEMA" marker so that both lists stay the same length.
		JSONArray json_table_array_unsorted = new JSONArray(table_array_string);
		List<String> table_array_unsorted = new ArrayList<String>();
		List<String> schema_array_unsorted = new ArrayList<String>();
		String noSchema = "_NO_SCHEMA";//No I18N
		for(int i = 0; i < json_table_array_unsorted.length(); i++){
			JSONObject jsonObjectTable = json_table_array_unsorted.getJSONObject(i);
			table_array_unsorted.add(jsonObjectTable.getString("TBNAME"));
			schema_array_unsorted.add(jsonObjectTable.has("SCHEMA") && !jsonObjectTable.getString("SCHEMA").equalsIgnoreCase("") ? jsonObjectTable.getString("SCHEMA") : noSchema);
		}
		HashMap<String,String> tableNameVsTableNameSchema = new HashMap<String,String>();
		
		XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(req, "antisamyfilter");
		HashMap<String,HashSet<String>> tableAndItsDependentsMap = new HashMap<String,HashSet<String>>();
		HashMap<String,HashSet<String>> tableAndItsDependentsMapCol = new HashMap<String,HashSet<String>>();
		for(int i = 0; i < table_array_unsorted.size(); i++){
			String curr_table = table_array_unsorted.get(i);

			String curr_schema = schema_array_unsorted.get(i);

			// For example schema "sales" and table "orders" give "sales__SEPARATOR__orders", while
			// "items" with no schema stays "items". This joined name is what createTable stores.
			String tableNameWithSchema = (curr_schema.equalsIgnoreCase(noSchema) ? "" : curr_schema+"__SEPARATOR__")+curr_table;
			tableNameVsTableNameSchema.put(curr_table, tableNameWithSchema);

			if(curr_schema.equalsIgnoreCase(noSchema)){
				curr_schema = null;
			}
			res_keys = mdf.getImportedKeys(curr_table,curr_schema);
			HashSet<String> hs = new HashSet<String>();
			HashSet<String> hsc = new HashSet<String>();
			if(res_keys !=null){
				for(HashMap<String,Object> keys_map : res_keys){
					// Builds a count query for the parent table's stored name, which is
					// "$#"-wrapped and, on on-premise builds, suffixed with "_" and dbId, within
					// this database.
					String sqlToCheckTables = SQLQueryAPI.getSQLString("ZDBTableNameInDB", new Object[][]{{"TABLE_NAME",getTableNameWithSchemaName(keys_map)+(ZDBUtil.IS_ONPREMISE_BUILD?"_"+dbId:"")},{"DBID",dbId}});
					// A key that points back to the same table adds no parent. Its column is still
					// recorded below as a foreign-key column.
					if(!curr_table.equals(keys_map.get("PKTABLE_NAME").toString())){//No I18N
						// Thanks to short-circuit evaluation, the count query runs only when the
						// parent is not in the current selection. A count of zero or less means
						// the parent exists nowhere, and the whole request fails with
						// RDB_PARENT_NOT_PRESENT.
						if(!table_array_unsorted.contains(keys_map.get("PKTABLE_NAME").toString())
								&& (Integer.parseInt(SQLQueryAPI.getFirstValue(sqlToCheckTables, new RptSQLAdapter(dbId)).toString()) <= 0))
						{
							throw new ZDBException(RemoteDBErrorCodes.RDB_PARENT_NOT_PRESENT, new Object[]{keys_map.get("PKTABLE_NAME").toString()}, null);//No I18N
						}
						hs.add(keys_map.get("PKTABLE_NAME").toString());//No I18N
					}
					hsc.add(keys_map.get("FKCOLUMN_NAME").toString()); //No I18N
				}
			}
			tableAndItsDependentsMap.put(curr_table,hs);
			tableAndItsDependentsMapCol.put(curr_table,hsc);
			
		}
		// The create loop looks up each parent column in local metadata through getLookupDetails.
		// A parent therefore has to be created before the tables that refer to it, and that order
		// comes from ranking this dependency map.
		HashMap<Integer,HashSet<String>> sortedDependentMap = ZDBGeneralUtil.getDependentMapWithRankWiseForString(tableAndItsDependentsMap);
		List<String> table_array = ZDBGeneralUtil.getSortedTableArray(sortedDependentMap);
		String current_schema = null;
		String xmlStr = null;
		JSONArray tables = new JSONArray();
		for(int i = 0; i < table_array.size(); i++){
			JSONObject res = new JSONObject();
			current_table = table_array.get(i);
			// Recovers the schema from the joined name; a name with no separator gives null, which
			// the metadata fetcher receives as no schema.
			current_schema = getSchemaForTableName(tableNameVsTableNameSchema.get(current_table));
			xmlStr = "<data tablename=\""+EscapeUtil.escSplCharsAsXML(current_table) +"\">"; //No I18N
			res_columns = mdf.getColumns(current_table,null,current_schema);
			res_keys = mdf.getImportedKeys(current_table,current_schema);
			// Counts emitted columns starting at 1. If it is still 1 after the loop, the table had
			// no columns and is marked Valid "false" without being created.
			Integer autoid = 1;
			JSONArray columns = new JSONArray();
			for(HashMap<String,Object> res_columns_map : res_columns){
				JSONObject column = new JSONObject();
				Long columntype = null;
				String columnmandatory = "false";//No I18N
				String columnname = res_columns_map.get("COLUMN_NAME").toString();//No I18N
				// A column name that contains markup gets a filtered, HTML-escaped preview for the
				// page. The unfiltered name is still what goes into the XML.
				if(XSSUtil.detectXSS(columnname)){
					String fil = xssUtil.filterXSS(columnname);
					column.put("XSSColumn", "true");//No I18N
					column.put("Filter", EscapeUtil.escSplCharsAsHTML(fil));//No I18N
				}
				column.put("ColumnName", EscapeUtil.escSplCharsAsHTML(columnname));//No I18N
				columns.put(column);
				boolean is_lookup = false;
				String lookupdetails = "";//No I18N
				// Only columns recorded as foreign keys in the first pass are checked against the
				// imported keys. If several keys use the same column, the last match wins.
				if(tableAndItsDependentsMapCol.get(current_table).contains(columnname))
				{
					is_lookup = true;
					String lookup_col_name = null; 
					String lookup_tab_name = null;
					String lookup_schema_name = null;
					for(HashMap<String,Object> map: res_keys)
					{
						if(map.get("FKCOLUMN_NAME").equals(columnname)){

							lookup_col_name = map.get("PKCOLUMN_NAME").toString();//No I18N
							lookup_tab_name = map.get("PKTABLE_NAME").toString();//No I18N
							lookup_schema_name = (String) map.getOrDefault("PKTABLE_SCHEM",null);//No I18N

						}
					}
					// Returns null when the parent column is not found in local metadata, and then
					// REFERREDCOLUMN is left out, so the column is created as a plain column of
					// its mapped type.
					lookupdetails = getLookupDetails(dbId,lookup_tab_name,lookup_schema_name,lookup_col_name); 
				}
				if(res_columns_map.get("IS_NULLABLE") != null){
					columnmandatory = res_columns_map.get("IS_NULLABLE").toString();//No I18N
				}
				// IS_NULLABLE "YES" becomes MANDATORY="true", and any other value or an absent one
				// becomes "false". addNewColumn stores the negation of this attribute in column
				// field 5.
				if(columnmandatory.equals("YES")){
					columnmandatory = "true";//No I18N
				}
				else
				{
					columnmandatory  = "false";//No I18N
				}
				// Maps the remote JDBC type code to a local subtype number with the fetcher for
				// this database type.
				columntype = mdf.incomingDataType(Integer.parseInt(res_columns_map.get("DATA_TYPE").toString()));//No I18N
				// Each column adds one element, for example <T FIELDID="AUTOID:1"  FIELDNAME="id"
				// DATATYPE="..." ___oper="1" MANDATORY="false"></T>. The next column gets AUTOID:2
				// because of the post-increment.
				xmlStr = xmlStr + "<T FIELDID=\"AUTOID:"+(autoid++)+"\"  FIELDNAME=\""+EscapeUtil.escSplCharsAsXML(columnname)+"\" DATATYPE=\""; //no i18n
				xmlStr = xmlStr + columntype +"\" ___oper=\"1\" MANDATORY=\""+columnmandatory+"\""; //no i18n
				if(is_lookup && lookupdetails!=null){
					xmlStr=xmlStr+" REFERREDCOLUMN=\""+lookupdetails+"\"";   
				}
				xmlStr = xmlStr +"></T>";//No I18N

			}
			res.put("Columns", columns);
			xmlStr=xmlStr+"</data>";//No I18N
			InputSource source = new InputSource(new StringReader(xmlStr));
			// The parse happens before the column-count check, so even a table with no columns
			// must produce well-formed XML.
			Document doc = ZDBGeneralUtil.parseXMLFromRequest(source,"Create RDB Columns",req); //No I18N
			String newLine = "<BR>";
			if(xmlStr !=null && autoid !=1){
				res.put("xsstable","false");//No I18N
				// The catch below records the error message under Status "false" for this table
				// only, and the loop continues with the next table.
				try{

					if(XSSUtil.detectXSS(current_table)){
						res.put("xsstable","true");//No I18N
						res.put("xsstablevalue",EscapeUtil.escSplCharsAsHTML(xssUtil.filterXSS(current_table)));//No I18N
					}
					// The stored name is the schema-joined remote name, and the display name is
					// the XML-escaped bare table name.
					createTable(req, System.currentTimeMillis(), dbId, doc,tableNameVsTableNameSchema.get(current_table), EscapeUtil.escSplCharsAsXML(current_table),xssUtil);
					res.put("Status", "true"); //No I18N
					res.put("Valid", "true"); //No I18N
				}
				catch(Exception e){
					res.put("TableName",current_table);//No I18N
					res.put("Status", "false");//No I18N
					res.put("Valid", "true"); //No I18N
					res.put("Message", e.getLocalizedMessage());//No I18N
				}

			}else{
				res.put("Valid", "false"); //No I18N
			}
			// Set last, so every result carries its table name whatever the outcome.
			res.put("TableName",current_table); //No I18N
			tables.put(res);
		}
		return tables;
	}
	/**
	 * Returns the schema part of a table name that is joined with its schema name.
	 * @param tableWithSchema Table name with schema name.
	 * @return schema name, or null if there is none
	 */
	public static String getSchemaForTableName(String tableWithSchema){
		String[] tableAndSchema = tableWithSchema.split("__SEPARATOR__");
		if(tableAndSchema.length == 2){
			return tableAndSchema[0];
		}
		return null;
	}

	/**
	 * Returns the parent table name of an imported key, with its schema name.
	 * @param keys_map Details of the imported key
	 * @return table name with schema name
	 */
	public static String getTableNameWithSchemaName(HashMap<String,Object> keys_map){
		// A key with no PKTABLE_SCHEM gets the "_NOSCHEMA" marker, which the two-argument overload
		// drops, so the result is "$#table$#".
		String tableName = keys_map.get("PKTABLE_NAME").toString();//No I18N
		String schemaName = (String)keys_map.getOrDefault("PKTABLE_SCHEM", null);//No I18N
		if(schemaName == null){
			schemaName = "_NOSCHEMA";//No I18N
		}
		return getTableNameWithSchemaName(tableName,schemaName);
	}
	
	
	/**
	 * Same as the primary-key version but reads the child side of the key, FKTABLE_NAME and
	 * FKTABLE_SCHEM.
	 */
	public static String getTableNameWithSchemaNameForFK(HashMap<String,Object> keys_map){
		String tableName = keys_map.get("FKTABLE_NAME").toString();//No I18N
		String schemaName = (String)keys_map.getOrDefault("FKTABLE_SCHEM", null);//No I18N
		if(schemaName == null){
			schemaName = "_NOSCHEMA";//No I18N
		}
		return getTableNameWithSchemaName(tableName,schemaName);
	}
	
	/**
	 * ("sales","orders") gives "$#sales__SEPARATOR__orders$#", while a null or "_NOSCHEMA" schema
	 * gives "$#orders$#". The "$#" markers match RDB_QUALIFIER_START and RDB_QUALIFIER_END
	 * reported by genTableNames.
	 */
	public static String getTableNameWithSchemaName(String tableName, String schemaName){
		if(schemaName != null && !schemaName.equalsIgnoreCase("_NOSCHEMA")){//No I18N
			tableName = schemaName + "__SEPARATOR__" + tableName;
		}
		return "$#"+tableName+"$#";//No I18N
	}

	/**
	 * Returns the colid for the column name and table id of remote tables.
	 * @param colName Column name
	 * @param tabId TableId of the table which contains the column
	 * @param dbId Database Id to which the table belongs
	 * @return colId
	 * @throws Exception
	 */
	public static Long getColIdFromColNameAndTabIdForRemoteTables(String colName, Long tabId, Long dbId) throws Exception{
		// Looks up the column by its "$#"-wrapped name within one table id. The result is the
		// first value of the query, or null when nothing matches.
		String sqltogetColId = SQLQueryAPI.getSQLString("ZAGetDBColIDByColNameAndTableId", new Object[][]{{"COLUMNNAME","$#"+colName+"$#"},{"TABLEID",tabId}});//No I18N
		Long colId = (Long)SQLQueryAPI.getFirstValue(sqltogetColId, new RptSQLAdapter(dbId));
		if(colId !=null){
			return colId;
		}	
		return null;
	}

	/**
	 * Returns the tableid for table name of remote tables.
	 * @param tabName table name
	 * @param dbId Database Id to which the table belongs
	 * @return tableId
	 * @throws Exception
	 */
	public static Long getTabIdFromTabNameForRemoteTables(String tabName, Long dbId) throws Exception{
		// Looks up the table by its "$#"-wrapped name within dbId, so a schema-qualified table
		// must be passed already joined with "__SEPARATOR__".
		String sqltogetTableId = SQLQueryAPI.getSQLString("ZAGetTableIDFromTableName", new Object[][]{{"TABLENAME","$#"+tabName+"$#"},{"DBID", dbId}});//No I18N
		Long tableId = (Long)SQLQueryAPI.getFirstValue(sqltogetTableId, new RptSQLAdapter(dbId));
		if(tableId != null){
			return tableId;
		}	
		return null;
	}
    /**
     * Used to get all the table names in the DB given by connId and DB type
     * @param req The request obj containing the connections params
     * @return A List containing all the table names, in format TableName, SchemaName
     * @throws Exception
     */
	private List<String[]> getTables(ZDBRequest req) throws Exception{
		String pattern = "";
		List<String[]> tbNames = new ArrayList<>();
		// CONID selects a stored connection. Without it, connection values are read from the
		// request, which lets tables be listed before a connection is saved.
		Long connId = req.getOptionalLongParam("CONID");
        Long dbtype = req.getLongParam("DBTYPE",-1L);
		Object conDet[] = connId != null ? RemoteDBAPI.getConnectionDetails(connId) : RemoteDBAPI.getConnectionDetails(req);
        RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet);
        List<HashMap<String,Object>> res_tables = mdf.getTables(pattern);
        for(HashMap<String,Object> res_tables_map : res_tables){
    		String tablename  = res_tables_map.get("TABLE_NAME").toString(); //No I18N
    		String scheme = res_tables_map.get("TABLE_SCHEM") != null ? res_tables_map.get("TABLE_SCHEM").toString() : null; //No I18N
			String[] tblnameWithSch;
			// A table is returned as {name, schema} only when the remote reports a schema and
			// DBTYPE supports schemas. The default DBTYPE of -1 is passed to isSchemaSupported
			// like any other value.
			if( scheme != null && ZRCloudDBAPI.isSchemaSupported(dbtype.intValue()) ){
				tblnameWithSch = new String[2];
				tblnameWithSch[0] = tablename;
				tblnameWithSch[1] = scheme;
			}
			else{
				tblnameWithSch = new String[1];
				tblnameWithSch[0] = tablename;
			}
    		tbNames.add(tblnameWithSch);
		}
		return tbNames;
    }
	
	/**
	 * Used to get the field names and their remote counterparts of the table
	 * @param dbId
	 * @param req
	 * @return
	 * @throws Exception
	 */
	private JSONObject getMap(Long dbId,ZDBRequest req) throws Exception{
		JSONObject result = new JSONObject();
		// On-premise builds use the "_OP" variants of the templates. Each table-map row gives the
		// remote name at index 0, display name at 1 and object id at 2, all HTML-escaped except
		// the id.
		String sqlGetTableMap = SQLQueryAPI.getSQLString("GetRemoteTableMap"+(ZDBUtil.IS_ONPREMISE_BUILD?"_OP":""), new Object[][]{{"DBID",dbId}});
		ArrayList<Object[]> tableMapObjs = SQLQueryAPI.getAsListOfArray(sqlGetTableMap, new RptSQLAdapter(dbId)); 
		JSONArray tablemap = new JSONArray();
		// With no mapped tables, only TableMapStatus "false" is returned for tables, but ColumnMap
		// is still filled below.
		if(tableMapObjs.size() > 0){
			for(int i = 0; i < tableMapObjs.size(); i++){
				JSONObject tabledetails = new JSONObject();
				tabledetails.put("RemoteTableName", EscapeUtil.escSplCharsAsHTML(tableMapObjs.get(i)[0]));//No I18N
				tabledetails.put("DisplayName", EscapeUtil.escSplCharsAsHTML(tableMapObjs.get(i)[1]));//No I18N
				tabledetails.put("DBID", dbId.toString()); //no i18n
				tabledetails.put("OBJID", tableMapObjs.get(i)[2].toString());//No I18N
				tablemap.put(tabledetails);
			}
			result.put("TableMap", tablemap);//No I18N
			result.put("TableMapStatus", "true");//No I18N
		}
		else{
			result.put("TableMapStatus", "false");//No I18N
		}
		
		String sqlGetTableList = SQLQueryAPI.getSQLString("GetTableList"+(ZDBUtil.IS_ONPREMISE_BUILD?"_OP":""), new Object[][]{{"DBID",dbId}});
		ArrayList<Object[]> tableObjs = SQLQueryAPI.getAsListOfArray(sqlGetTableList, new RptSQLAdapter(dbId)); 
		JSONArray columnresult = new JSONArray();
		// Each GetTableList row gives the table id at index 0 and a name at index 2. Tables with
		// no mapped columns are left out of ColumnMap entirely.
		for(int i = 0; i < tableObjs.size(); i++){
			JSONObject columnmap = new JSONObject();
			String sqlGetColumnMap = SQLQueryAPI.getSQLString("GetRemoteColumnMap", new Object[][]{{"TABLEID",tableObjs.get(i)[0]}});
			ArrayList<Object[]> columnMapObjs = SQLQueryAPI.getAsListOfArray(sqlGetColumnMap, new RptSQLAdapter(dbId));
			if(columnMapObjs.size() > 0){
				columnmap.put("TableName", EscapeUtil.escSplCharsAsHTML(tableObjs.get(i)[2]));//No I18N
				JSONArray columndetails = new JSONArray();
				for(int j = 0; j < columnMapObjs.size(); j++){
					JSONObject details = new JSONObject();
					details.put("RemoteColumnName", EscapeUtil.escSplCharsAsHTML(columnMapObjs.get(j)[0]));//No I18N
					details.put("DisplayName", EscapeUtil.escSplCharsAsHTML(columnMapObjs.get(j)[1]));//No I18N
					columndetails.put(details);
				}
				columnmap.put("ColumnDetails", columndetails);//No I18N
				columnresult.put(columnmap);
			}
		}
		result.put("ColumnMap", columnresult);//No I18N
		return result;
	}
	
	/**
	 * Returns list of tables present in remote db but not mapped in zoho analytics
	 * @param dbId
	 * @param req The request obj
	 * @return
	 * @throws Exception
	 */
	private ArrayList<String[]> getRemapTables(Long dbId, ZDBRequest req) throws Exception{
		String sqlListTables = SQLQueryAPI.getSQLString("ZDBListTables"+(ZDBUtil.IS_ONPREMISE_BUILD?"_OP":""), new Object[][]{{"DBID",dbId}});
		// The local table list is queried without an adapter, unlike most queries in this class,
		// which pass RptSQLAdapter(dbId).
		ArrayList<Object[]> tableList = SQLQueryAPI.getAsListOfArray(sqlListTables, null);
		Object conDet[] = RemoteDBAPI.getDBConnectionMapDetails(dbId);
		RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet); 
		List<HashMap<String,Object>> res_tables = mdf.getTables();
		ArrayList<String[]> tbNames = new ArrayList<>();
		ArrayList<String> existTbNameList = new ArrayList<>();
		for(int i = 0 ; i < tableList.size(); i++){
			Object[] tbArray = tableList.get(i);
			String tbName = (String)tbArray[1];
			// Local names are rewritten to the remote quoted form so they can be compared with
			// remote names, for example "sales__SEPARATOR__orders" becomes sales"."orders.
			existTbNameList.add(tbName.replaceAll("__SEPARATOR__", "\".\""));
		}
		for(HashMap<String,Object> res_tables_map : res_tables){
			String tablename = res_tables_map.get("TABLE_NAME").toString();//No I18N
			String scheme = res_tables_map.get("TABLE_SCHEM") != null ? res_tables_map.get("TABLE_SCHEM").toString() : null;//No I18N
			String[] tblnameWithSch;
			String tbName;
			// Index 7 of the connection array is the DB type. Only schema-supporting types build
			// the schema"."table form.
			if( scheme != null && ZRCloudDBAPI.isSchemaSupported(new Integer(conDet[7].toString())) ){
				tblnameWithSch = new String[2];
				tblnameWithSch[0] = tablename;
				tblnameWithSch[1] = scheme;
				tbName = scheme+"\".\""+tablename;
			}
			else{
				tblnameWithSch = new String[1];
				tblnameWithSch[0] = tablename;
				tbName = tablename;
			}
			// A remote table is offered for remapping only when no local table has the same name,
			// compared exactly and case-sensitively.
			if(!existTbNameList.contains(tbName)){
				tbNames.add(tblnameWithSch);
			}
		}
		return tbNames;
	}
	/**
	 * Returns the details of columns that are mismatching.
	 * @param dbId dbid
	 * @param objId objId of the table in which column details needs to be validated.
	 * @param remoteTableName remoteTableName of the table in which column details needs to be validated.
	 * @return JSONObject which holds the details of mismatch columns.
	 * @throws Exception
	 */
	public static JSONObject validateColumnDetails(Long dbId, Long objId, String remoteTableName, ZDBRequest req) throws Exception{
		return validateColumnDetails(dbId, objId, remoteTableName, null, req);
	}
	/**
	 * Compares each local column of objId with the remote table's columns and imported keys, and
	 * gives every local column a colInfo entry with a desc code. Code 1 means missing remotely, 2
	 * a type difference, 7 a remote key the local column lacks, 4 a local lookup with no remote
	 * key, and 3 or 5 a lookup pointing elsewhere. Remote-only columns are added as entries with
	 * code 6, or 3 when they are foreign keys. mismatchCount counts the entries flagged true.
	 */
	public static JSONObject validateColumnDetails(Long dbId, Long objId, String remoteTableName, String schema, ZDBRequest req) throws Exception{
		JSONObject result = new JSONObject();
		String sqlListColumns = SQLQueryAPI.getSQLString("ZDBTableMetaData", new Object[][]{{"OBJID",objId}});
		ArrayList<Object[]> columnList = SQLQueryAPI.getAsListOfArray(sqlListColumns, null);
		// Keys the local column metadata by column name so that each local column can be matched
		// with the remote column of the same name.
		HashMap<String, Object[]> columnMetaMap = RemoteDBAPI.getColumnMetaMap(columnList);
		Object conDet[] = RemoteDBAPI.getDBConnectionMapDetails(dbId);
		RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet); 
		List<HashMap<String,Object>> res_columns = mdf.getColumnsWithSchema(remoteTableName,schema);
		HashMap<String, JSONObject> colInfoMap = RemoteDBAPI.getColumnInfoMap(res_columns);
		// Copies the remote names before removing the local ones, leaving only columns that exist
		// remotely but not locally, for example remote {id,name,email} and local {id,name} give
		// {email}.
		HashSet<String> newColumns = new HashSet<String>(colInfoMap.keySet());
		newColumns.removeAll(columnMetaMap.keySet());
		List<HashMap<String, Object>> res_keys = mdf.getImportedKeys(remoteTableName, schema);
		JSONArray totColInfo = new JSONArray();
		int mismatchCount = 0;
		for(int j = 0; j < columnList.size(); j++){
			// Local column names are stored with enclosing characters, which are removed here so
			// they match the bare remote names.
			String localColName = ZDBGeneralUtil.removeFirstAndLastCharsIfStrIsEnclosed(columnList.get(j)[4].toString());
			Object[] columnMetaInfo = columnMetaMap.get(localColName);
			// The metadata row gives the column id at index 5, the local display name at 7 and the
			// local type at 0.
			Long colId = (Long) columnMetaInfo[5];
			JSONObject remoteColInfo = colInfoMap.get(localColName); 
			JSONObject colInfo = new JSONObject();
			colInfo.put("colid", colId.toString());//No I18N
			colInfo.put("objid", objId.toString());//No I18N
			colInfo.put("zcolname",columnMetaInfo[7]);//No I18N
			colInfo.put("rcolname", localColName);//No I18N
			colInfo.put("zdatatype",columnMetaInfo[0]);//No I18N
			colInfo.put("rtablename", remoteTableName);//No I18N
			if(schema != null){
				colInfo.put("rschemaname", schema);//No I18N
			}
			String lookup_col_name = null; 
			String lookup_table_name = null;
			String lookup_schema_name = null;
			if(remoteColInfo != null){
				// The remote JDBC type is mapped to a local subtype here, so "rdatatype" holds a
				// local subtype for existing columns.
				String remoteColumnSubType = mdf.incomingDataType(Integer.parseInt(remoteColInfo.get("DATA_TYPE").toString())).toString();//No I18N
				colInfo.put("rdatatype",new Long(remoteColumnSubType));//No I18N
				String remoteColumnLookup = null;
				// Looks for a remote key on this column. remoteColumnLookup takes the form
				// "pkcolumn.pktable", for example "id.customers", and the last matching key wins.
				for(HashMap<String, Object> keys_map : res_keys){
					if(keys_map.get("FKCOLUMN_NAME").toString().equals(localColName)){//No I18N
						lookup_col_name = keys_map.get("PKCOLUMN_NAME").toString();//No I18N
						lookup_table_name = keys_map.get("PKTABLE_NAME").toString();//No I18N
						lookup_schema_name = (String) keys_map.getOrDefault("PKTABLE_SCHEM", null);//No I18N
						remoteColumnLookup = lookup_col_name+"."+lookup_table_name;//No I18N
					}
				}
				// A column counts as a type difference when exactly one side is null, or when the
				// local type is not "20" and differs from the remote subtype. For example local
				// "5" against remote "6" is a difference, while local "20" never is. When both
				// sides are null the whole test is false.
				if((columnList.get(j)[0] == null && remoteColumnSubType != null) || (columnList.get(j)[0] != null && remoteColumnSubType == null) || (((columnList.get(j)[0] != null) || (remoteColumnSubType != null)) && !columnList.get(j)[0].toString().equals("20") && !columnList.get(j)[0].toString().equals(remoteColumnSubType))){//No I18N
					colInfo.put("desc", 2);//No I18N
					colInfo.put("mismatch", true);//No I18N
					mismatchCount++;
				}
				else if((columnList.get(j)[3] == null || columnList.get(j)[3].toString().isEmpty()) && remoteColumnLookup != null){
					colInfo.put("desc", 7);//No I18N
					colInfo.put("referredcol", getLookupDetails(dbId, lookup_table_name,lookup_schema_name, lookup_col_name));//No I18N
					colInfo.put("mismatch", true);//No I18N
					mismatchCount++;
				}
				else if(columnList.get(j)[3] != null && !columnList.get(j)[3].toString().isEmpty() && remoteColumnLookup == null){
					colInfo.put("desc", 4);//No I18N
					colInfo.put("mismatch", true);//No I18N
					mismatchCount++;
				}
				else if(columnList.get(j)[3] != null && !columnList.get(j)[3].toString().isEmpty() && remoteColumnLookup != null && !columnList.get(j)[3].toString().equals(remoteColumnLookup)){
					String relInfo = columnList.get(j)[3].toString();
					// Splits at the first dot. The table parts keep that dot, so "id.customers"
					// gives column "id" and table ".customers", and both sides are compared in the
					// same form, ignoring case.
					String parentColumn = relInfo.substring(0, relInfo.indexOf("."));//No I18N
					String parentTable = relInfo.substring(relInfo.indexOf("."));//No I18N
					String rdbParentColumn = remoteColumnLookup.substring(0, remoteColumnLookup.indexOf("."));//No I18N
					String rdbParentTable = remoteColumnLookup.substring(remoteColumnLookup.indexOf("."));//No I18N
					if(!parentTable.equalsIgnoreCase(rdbParentTable)){
						colInfo.put("lookuptable", lookup_table_name);//No I18N
						// When the new remote parent table is mapped locally, the lookup can be
						// moved (code 3, flagged). Otherwise code 5 is reported without counting
						// as a mismatch.
						String sqlQuery = SQLQueryAPI.getSQLString("ZDBGetMappedTable"+(ZDBUtil.IS_ONPREMISE_BUILD?"_OP":""), new Object[][]{{"DBID",dbId},{"TABLENAME", lookup_table_name}});
						Object[] resultArr = SQLQueryAPI.getFirstResultAsArray(sqlQuery, null);
						if(resultArr != null){
							colInfo.put("desc",3);//No I18N
							colInfo.put("referredcol", getLookupDetails(dbId, lookup_table_name, lookup_schema_name, lookup_col_name));//No I18N
							colInfo.put("mismatch",true);//No I18N
							mismatchCount++;
						}
						else{
							colInfo.put("desc", 5);//No I18N
							colInfo.put("mismatch",false);//No I18N
						}
					}
					else if(!parentColumn.equalsIgnoreCase(rdbParentColumn)){
						colInfo.put("lookupcolumn", lookup_col_name);//No I18N
						// Same parent table but a different parent column: the lookup is moved
						// with code 3 only if ZDBGetParentColInfo finds that column for this
						// column id, and otherwise code 5 is reported.
						String sqlQuery = SQLQueryAPI.getSQLString("ZDBGetParentColInfo", new Object[][]{{"COLID",colId},{"COLUMNNAME", lookup_col_name}});
						Object[] resultArr = SQLQueryAPI.getFirstResultAsArray(sqlQuery, null);
						if(resultArr != null){
							colInfo.put("desc", 3);//No I18N
							colInfo.put("referredcol", getLookupDetails(dbId, lookup_table_name,lookup_schema_name, lookup_col_name));//No I18N
							colInfo.put("mismatch",true);//No I18N
							mismatchCount++;
						}
						else{
							colInfo.put("desc", 5);//No I18N
							colInfo.put("mismatch",false);//No I18N
						}
					}
				}
				else{
					colInfo.put("mismatch", false);//No I18N
				}
			}
			else{
				// No remote column has this name, so the column is reported as missing remotely
				// with code 1.
				colInfo.put("desc", 1);//No I18N
				colInfo.put("mismatch",true);//No I18N
				mismatchCount++;
			}
			HashMap<String, ArrayList> refColData = new HashMap<String, ArrayList>();
			String reference = DesignViewController
					.checkReferences(colId, req, refColData, false);
			colInfo.put("reference", reference);
			totColInfo.put(colInfo);
		}
		// Remote-only columns also count toward mismatchCount. Their "rdatatype" is the raw JDBC
		// DATA_TYPE, not a mapped subtype, and the add paths convert it with incomingDataType.
		for (String s : newColumns) {
			JSONObject newColInfo = new JSONObject();
			newColInfo.put("mismatch", true);
			mismatchCount++;
            newColInfo.put("rcolname", s);//No I18N
            newColInfo.put("newcol", true);//No I18N
           	newColInfo.put("objid", objId.toString());//No I18N
            newColInfo.put("desc", 6);//No I18N
            JSONObject rColInfoObj = colInfoMap.get(s);
            newColInfo.put("rdatatype", rColInfoObj.get("DATA_TYPE"));//No I18N
            newColInfo.put("rtablename", remoteTableName);//No I18N
            if(schema != null){
            	newColInfo.put("rschemaname", schema);//No I18N
            }
            // A remote-only foreign-key column is relabelled code 3 and given its resolved parent
            // in "referredcol". The first matching key is used.
            for(HashMap<String, Object> keys_map : res_keys){
                if(keys_map.get("FKCOLUMN_NAME").toString().equals(s)){//No I18N
                    String lookup_col_name = keys_map.get("PKCOLUMN_NAME").toString();//No I18N
                    String lookup_table_name = keys_map.get("PKTABLE_NAME").toString();//No I18N
                    String lookup_schema_name = (String) keys_map.getOrDefault("PKTABLE_SCHEM", null);//No I18N

                    newColInfo.put("desc", 3);//No I18N
                    newColInfo.put("referredcol", getLookupDetails(dbId, lookup_table_name, lookup_schema_name, lookup_col_name));//No I18N
                    break;
                }
            }
            totColInfo.put(newColInfo);
        }
		result.put("mismatchCount", mismatchCount);//No I18N
		result.put("colInfo", totColInfo);//No I18N
		return result;
	}
		
	
	/**
	 * Applies the design changes of the remote DB to the tables of the database.
	 * @param dbId dbid
	 * @return JSONObject which holds the mismatch details left after syncing.
	 * @throws Exception
	 */
	public static JSONObject syncDesign(Long dbId, ZDBRequest req) throws Exception{
		JSONObject result = getChanges(dbId,req);
		JSONArray mismatchInfo = result.getJSONArray("mismatchInfo");
		for(int i = 0; i < mismatchInfo.length(); i++){
			JSONObject mismatchObj = mismatchInfo.getJSONObject(i);
			if(mismatchObj.has("colInfo")){
				JSONObject totColInfo = mismatchObj.getJSONObject("colInfo");
				JSONArray colInfo = totColInfo.getJSONArray("colInfo");
				boolean isColDeleted = false;
				ArrayList toDelIndex = new ArrayList();
				ArrayList addColIndex = new ArrayList();
				ArrayList delColIndex = new ArrayList();
				for(int j = 0; j < colInfo.length(); j++){
					JSONObject colDet = colInfo.getJSONObject(j);
					if(colDet.getBoolean("mismatch")){
						int desc = colDet.getInt("desc");
						if(desc == 4){
							// An absent "reference" key means checkReferences returned null, as
							// org.json removes null-valued keys, so only then is it safe to drop
							// the lookups.
							if(!colDet.has("reference") || colDet.getString("reference") == null){
								Long colId = Long.valueOf(colDet.getString("colid"));
								Long objId = Long.valueOf(colDet.getString("objid"));
								Long tableId = ZRGraphUtil.getTableIdByTableObjId(dbId,objId,req);
								List<Long> relIds = ZRRelationUtil.getRelations(dbId, tableId, colId,req);
								for(Long relId : relIds) {
									ZRLookupAPI.deleteLookup(dbId, relId, false, false, false,true,req);	
								}
								toDelIndex.add(j);
								colDet.put("mismatch", false);//No I18N
							}
						}
						else if(desc == 2){
							if(!colDet.has("reference") || colDet.getString("reference") == null){
								Long colId = Long.valueOf(colDet.get("colid").toString());
								Long objId = Long.valueOf(colDet.get("objid").toString());
								String rdatatype = colDet.getString("rdatatype");
								Long time = System.currentTimeMillis();
								// Builds a one-element change document, for example <data><T
								// FIELDID="..." DATATYPE="6" ___oper="2"></T></data>, where
								// "rdatatype" is already a mapped subtype from
								// validateColumnDetails.
								String xml = "<T FIELDID=\""+colId+"\" DATATYPE=\""+rdatatype+"\" ___oper=\"2\"></T>";
								InputSource source = new InputSource(new StringReader("<data>"+xml+"</data>"));
								Document doc = ZDBGeneralUtil.parseXMLFromRequest(source,"Change Datatype from RDB Sync",req);
								DesignViewController.modifyTable(req, null, time, objId, doc, false, true);
								toDelIndex.add(j);
								colDet.put("mismatch", false);//No I18N
							}
						}
						else if(desc == 7){
							Long colId = Long.valueOf(colDet.get("colid").toString());
							Long objId = Long.valueOf(colDet.get("objid").toString());
							// "referredcol" comes from getLookupDetails as
							// tableId.schemaid.colId.colName.colDispName. For example
							// "101.7.2002.name.Name" gives parent table id 101 and parent column
							// id 2002.
							String[] referredColDetails = colDet.getString("referredcol").split("\\.");
							Long parentColId = Long.parseLong(referredColDetails[2]);
							Long parentTableId = Long.parseLong(referredColDetails[0]);
							Long tableId = ZRGraphUtil.getTableIdByTableObjId(dbId,objId,req);
							List<Long> relIdsToDelete = ZRRelationUtil.getRelations(dbId, tableId, colId, req);
							for(Long relId : relIdsToDelete) {
								ZRLookupAPI.deleteLookup(dbId, relId, false, false, false,false,req);	
							}
							ZRLookupAPI.addNewLookup(dbId, colId, parentColId, tableId, parentTableId, false, true,req);
							toDelIndex.add(j);
							colDet.put("mismatch", false);//No I18N
						}
						else if(desc == 1){
							isColDeleted = true;
							// Deletions are only collected here and applied after the loop, once
							// it is known whether this table also has columns to add.
							delColIndex.add(j);
						}
						else if(desc == 6 || desc == 3){
							addColIndex.add(j);
						}
					}
				}
				// Missing columns are deleted only when the table has no columns to add, and
				// columns are added only when none were flagged missing. A table with both kinds
				// is left for manual remapping, and its counts keep both.
				if(delColIndex.size() > 0 && addColIndex.size() <= 0){
					for(int m = 0; m < delColIndex.size(); m++){
						// The raw lists hold boxed Integers, which are read back through toString
						// and parseInt to index the colInfo array.
						JSONObject colDet = colInfo.getJSONObject(Integer.parseInt(delColIndex.get(m).toString()));
						if(!colDet.has("reference") || colDet.getString("reference") == null){
							Long colId = Long.valueOf(colDet.get("colid").toString());
							Long objId = Long.valueOf(colDet.get("objid").toString());
							ArrayList<Long> colIds = new ArrayList<Long>();
							colIds.add(colId);
							String delXML = DesignViewController.getDelColXMLStr(colIds);
							InputSource source = new InputSource(new StringReader(delXML));
							Document doc = ZDBGeneralUtil.parseXMLFromRequest(source,"Delete Column from RDB Sync",req);
							DesignViewController.modifyTable(req, null, System.currentTimeMillis(), objId, doc, false, false, false);
							toDelIndex.add(Integer.parseInt(delColIndex.get(m).toString()));
							colDet.put("mismatch", false);//No I18N
						}
					}
				}
				if(!isColDeleted && addColIndex.size() > 0){
					for(int k = 0; k < addColIndex.size(); k++){
						JSONObject colDet = colInfo.getJSONObject(Integer.parseInt(addColIndex.get(k).toString()));
						Long objId = Long.valueOf(colDet.get("objid").toString());
						String rTableName = colDet.getString("rtablename");
						String rSchemaName = colDet.has("rschemaname") ? colDet.getString("rschemaname") : null;//No I18N
						String rdatatype = colDet.getString("rdatatype");
						String rcolname = colDet.getString("rcolname");
						// Reconnects to the remote database for each added column, because the
						// table and schema come from each entry.
						Object conDet[] = RemoteDBAPI.getDBConnectionMapDetails(dbId);
					    RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet); 
						Long subType = mdf.incomingDataType(Integer.valueOf(rdatatype.toString()));
						List<HashMap<String,Object>> res_columns = mdf.getColumns(rTableName,rcolname,rSchemaName);
						HashMap<String, JSONObject> res_columns_map = RemoteDBAPI.getColumnInfoMap(res_columns);
						JSONObject res_columns_obj = res_columns_map.get(rcolname);
						List<HashMap<String,Object>> res_keys = mdf.getImportedKeys(rTableName, rSchemaName);
						String xmlStr = null;
						Integer autoid = 1;
						// The remote default and nullability are copied as text. For subtype 9 the
						// default is cleared to an empty string before it goes into the XML.
						String columndefault = res_columns_obj.get("COLUMN_DEF").toString();//No I18N
						String columnmandatory = res_columns_obj.get("IS_NULLABLE").toString();//NO I18N
						if(subType == 9){
							columndefault = "";//No I18N
						}
						String lookupdetails = "";//No I18N
						String lookup_col_name = null; 
						String lookup_tab_name = null;
						String lookup_schema_name = null;
						for(HashMap<String, Object> keys_map : res_keys){
							if(keys_map.get("FKCOLUMN_NAME").toString().equals(rcolname)){//No I18N
								lookup_col_name = keys_map.get("PKCOLUMN_NAME").toString();//No I18N
								lookup_tab_name = keys_map.get("PKTABLE_NAME").toString();//No I18N
								lookup_schema_name = (String)keys_map.getOrDefault("PKTABLE_SCHEM", null);//No I18N
							}
						}
						// Resolves the parent only if a remote key names this column. A null
						// result leaves out REFERREDCOLUMN, so the column is added as a plain
						// column.
						lookupdetails = getLookupDetails(dbId, lookup_tab_name, lookup_schema_name, lookup_col_name); 
						xmlStr = "<T FIELDID=\"AUTOID:"+(autoid++)+"\"  FIELDNAME=\""+EscapeUtil.escSplCharsAsXML(rcolname)+"\" DATATYPE=\"";//No I18N
	            		xmlStr = xmlStr + subType +"\" ___oper=\"1\" MANDATORY=\""+columnmandatory+"\" DEFAULT=\""+EscapeUtil.escSplCharsAsXML(columndefault)+"\"";//No I18N
						if(lookupdetails!=null){
					        	xmlStr=xmlStr+" REFERREDCOLUMN=\""+lookupdetails+"\"";   
					    }
						xmlStr = xmlStr+"></T>";
						InputSource source = new InputSource(new StringReader("<data>"+xmlStr+"</data>"));
						Document doc = ZDBGeneralUtil.parseXMLFromRequest(source,"Create RDB Columns",req);
						// The complete stored table object is loaded so that the new rows join its
						// existing ones. The rows are written with DataAccess.update, and the
						// cached config is then marked modified so later reads see the column.
						WritableDataObject dao = ZDBMetaDataFetchUtil.getCompleteDBObject(objId, req);
						Row tblRow = dao.getRow("TableDetails");
						// Every column added here gets the current maximum view index of the
						// table, and objId is passed as the view id.
						int viewIndex = ZDBMetaDataUtil.getMaxViewIndex(objId);
						ArrayList<Long> refTableIds = new ArrayList<Long>();
						XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(req, "antisamyfilter");
						for(Element child : getRows(doc)){
							addNewColumn(child, dao,tblRow,viewIndex,System.currentTimeMillis(),null,objId,refTableIds,xssUtil);
				    	}
						DataAccess.update(dao);
						toDelIndex.add(Integer.parseInt(addColIndex.get(k).toString()));
						colDet.put("mismatch", false);//No I18N
						ZDBCacheAPI.setConfigModified(objId, req);
					}
				}
				int delCount = toDelIndex.size();
				// Both the table's count and the overall count are reduced by the number of
				// entries applied, for example 5 mismatches with 3 applied leaves 2.
				int colMismatchCount = totColInfo.getInt("mismatchCount")-delCount;//No I18N
				int totMismatchCount = result.getInt("mismatchCount")-delCount;
				totColInfo.put("mismatchCount",colMismatchCount);//No I18N
				result.put("mismatchCount",totMismatchCount);//No I18N		
			}
		}
		return result;
	}


	/**
	 * Returns the list of table ,column mismatch in DB for resyncing.
	 * @param dbId dbid
	 * @return JSONObject which holds the details of mismatch columns and table name
	 * @throws Exception
	 */
	public static JSONObject getChanges(Long dbId,ZDBRequest req) throws Exception{
		Long syncTime = new Long(System.currentTimeMillis());
		String sqlListTables = SQLQueryAPI.getSQLString("ZDBListTables"+(ZDBUtil.IS_ONPREMISE_BUILD?"_OP":""), new Object[][]{{"DBID",dbId}});
		ArrayList<Object[]> tableList = SQLQueryAPI.getAsListOfArray(sqlListTables, null);
		Object conDet[] = RemoteDBAPI.getDBConnectionMapDetails(dbId);
		Integer dbtype = (Integer)conDet[7];
		boolean isSchemaSupports = ZRCloudDBAPI.isSchemaSupported(dbtype);
		RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet);
		List<HashMap<String,Object>> res_tables = mdf.getTables(); 
		List<String[]> rdb_tables_Name = RemoteDBAPI.getTableNamesAsList(res_tables,isSchemaSupports);
		JSONObject result = new JSONObject();
		int mismatchCount = 0;
		JSONArray tableMismatch = new JSONArray();
		// Reused for each table; it is overwritten before being attached, so no table gets
		// another's column details.
		JSONObject colMismatchInfo = new JSONObject();
		for(int i = 0; i < tableList.size(); i++){
			Object[] tblDetails = tableList.get(i);
			Long objId = (Long)tblDetails[0];
			String localTblName = (String)tblDetails[1];
			localTblName = localTblName.replaceAll("__SEPARATOR__", "\".\"");
			String displayTblName = (String)tblDetails[2];
			boolean mismatch = false;
			JSONObject tableObj = new JSONObject();
			String[] tableNameStr = checkifTableExist(rdb_tables_Name, localTblName);
			if(tableNameStr != null){
				if(tableNameStr.length == 2){
					colMismatchInfo = validateColumnDetails(dbId, objId, tableNameStr[0], tableNameStr[1], req); //No I18n
				}
				else{
					colMismatchInfo = validateColumnDetails(dbId, objId, tableNameStr[0], req);
				}
				mismatchCount += colMismatchInfo.getInt("mismatchCount");//No I18N
				mismatch = (colMismatchInfo.getInt("mismatchCount") > 0) ? true : false;//No I18N
				tableObj.put("colInfo", colMismatchInfo);//No I18N
			}
			else{
				tableObj.put("desc", 0);//No I18N
				mismatch = true;
				mismatchCount++;
			}
			
			if(mismatch){
				tableObj.put("objid", objId.toString());//No I18N
				if(tableNameStr != null){
					tableObj.put("rtablename",tableNameStr[0]);//No I18N
					if(tableNameStr.length == 2){
						tableObj.put("rschemaname",tableNameStr[1]);//No I18N
					}
				}
				else{
					tableObj.put("rtablename",localTblName);//No I18N
				}
				tableObj.put("displayname",displayTblName);//No I18N
				// Index 3 of the local table row is added as "ddltime" and sent as text.
				tableObj.put("ddltime",tblDetails[3].toString());//No I18N
				tableMismatch.put(tableObj);
			}
		}
		result.put("mismatchInfo", tableMismatch);//No I18N
		result.put("mismatchCount", mismatchCount);//No I18N
		result.put("syncTime", syncTime);//No I18N
		req.setAttribute("syncTime", syncTime);//No I18N
		return result;
	}
	
	/**
	 * Checks wheather table exists or not and gets tablename
	 * @param rdb_tables_Name The tablename in rdb.
	 * @param localTblName The localtablename
	 * @return RDB tablename
	 */
	
	public static String[] checkifTableExist(List<String[]> rdb_tables_Name, String localTblName){
		for(int j=0;j<rdb_tables_Name.size();j++){
			String[] tableName = rdb_tables_Name.get(j);
			String tableNameStr = tableName[0];
			if(tableName.length == 2){
				tableNameStr = tableName[1]+"\".\""+tableName[0];
			}
			if(tableNameStr.equals(localTblName)){	
				return tableName;
			}
		}
		return null;
	}
	/**
	 * Updates the sync time of the remote db.
	 * @param dbId dbid
	 * @param syncTime The sync time
	 */
	public static void updateSyncTime(Long dbId, Long syncTime) throws Exception{
		SQLQueryAPI.executeUpdate("ZDBUpdateRDBSyncTime", new Object[][]{{"SYNCTIME", syncTime}, {"DBID", dbId}}, new RptSQLAdapter(dbId));
	}
	
	/**
	 * Applies the given column changes to the tables.
	 * @param result JSONObject to which the count of applied changes is added
	 * @param req The request obj
	 * @param colInfo Details of the column changes
	 * @throws Exception
	 */
	public void remapColumns(JSONObject result, ZDBRequest req, JSONArray colInfo) throws Exception{
		int mismatchCount = 0;
		for(int i = 0; i < colInfo.length(); i++){
			JSONObject colObj = colInfo.getJSONObject(i);
			Long objId = colObj.getLong("OBJID");
			int colModType = colObj.getInt("COLMODTYPE");
			String colName = (String)colObj.get("ZCOLNAME");
			String newColName = (String)colObj.get("RCOLNAME");
			Long rdatatype = new Long(colObj.getInt("DATATYPE"));
			if(colModType == 0){
				Long colId = colObj.getLong("COLID");
				// Renaming needs the caller to own the database that holds objId. The new name
				// gets the "$#" wrapping used for remote columns.
				ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, I18NAPI.getValForRequest(req, "zrpt.java.api.to_rename_column"));
				newColName = "$#"+newColName+"$#";
				MetaDataAction.renameColumn(colId, newColName, req, objId, System.currentTimeMillis());
				mismatchCount++;
			}
			else if(colModType == 1){
				Long colId = colObj.getLong("COLID");
				Long time = System.currentTimeMillis();
				// Here DATATYPE is written into the change XML as given, so the client must send a
				// local subtype, unlike type 3, which maps it.
				String xml = "<T FIELDID=\""+colId+"\" DATATYPE=\""+rdatatype+"\" ___oper=\"2\"></T>";
				InputSource source = new InputSource(new StringReader("<data>"+xml+"</data>"));
				Document doc = ZDBGeneralUtil.parseXMLFromRequest(source,"Change Datatype from RDB Sync",req);
				DesignViewController.modifyTable(req, null, time, objId, doc, true, true);
				mismatchCount++;
			}
			else if(colModType == 2){
				Long colId = colObj.getLong("COLID");
				ArrayList<Long> colIds = new ArrayList<Long>();
				colIds.add(colId);
				String delXML = DesignViewController.getDelColXMLStr(colIds);
				InputSource source = new InputSource(new StringReader(delXML));
				Document doc = ZDBGeneralUtil.parseXMLFromRequest(source,"Delete Column from RDB Sync",req);
				DesignViewController.modifyTable(req, null, System.currentTimeMillis(), objId, doc, true, false,false);
				mismatchCount++;
			}
			else if(colModType == 3){
				// Type 3 takes DBID, RTABLENAME and RSCHEMANAME from the request rather than from
				// the entry, so all additions in one call target the same remote table.
				Long dbId = req.getRequiredLongParam("DBID");
				String rTableName = req.getRequiredParam("RTABLENAME");
				String rschemaName = req.getParam("RSCHEMANAME", null);//No I18N
				Object conDet[] = RemoteDBAPI.getDBConnectionMapDetails(dbId);
				RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet);
				Long subType = mdf.incomingDataType(Integer.valueOf(rdatatype.toString()));
				List<HashMap<String,Object>> res_columns = mdf.getColumns(rTableName,newColName,rschemaName);
				HashMap<String, JSONObject> res_columns_map = RemoteDBAPI.getColumnInfoMap(res_columns);
				JSONObject res_columns_obj = res_columns_map.get(newColName);
				List<HashMap<String,Object>> res_keys = mdf.getImportedKeys(rTableName, rschemaName);
				String xmlStr = null;
				Integer autoid = 1;
				String columndefault = res_columns_obj.get("COLUMN_DEF").toString();//No I18N
				String columnmandatory = res_columns_obj.get("IS_NULLABLE").toString();//NO I18N
				if(subType == 9){
					columndefault = "";//No I18N
				}
				String lookupdetails = "";//No I18N
				String lookup_col_name = null; 
				String lookup_tab_name = null;
				String lookup_schema_name = null;
				for(HashMap<String, Object> keys_map : res_keys){
					if(keys_map.get("FKCOLUMN_NAME").toString().equals(newColName)){//No I18N
						lookup_col_name = keys_map.get("PKCOLUMN_NAME").toString();//No I18N
						lookup_tab_name = keys_map.get("PKTABLE_NAME").toString();//No I18N
						lookup_schema_name = (String)keys_map.getOrDefault("PKTABLE_SCHEM", null);//No I18N
					}
				}
				lookupdetails = getLookupDetails(dbId, lookup_tab_name, lookup_schema_name, lookup_col_name);
				xmlStr = "<T FIELDID=\"AUTOID:"+(autoid++)+"\"  FIELDNAME=\""+EscapeUtil.escSplCharsAsXML(newColName)+"\" DATATYPE=\"";//No I18N
        		xmlStr = xmlStr + subType +"\" ___oper=\"1\" MANDATORY=\""+columnmandatory+"\" DEFAULT=\""+EscapeUtil.escSplCharsAsXML(columndefault)+"\"";//No I18N
				if(lookupdetails!=null){
			        xmlStr=xmlStr+" REFERREDCOLUMN=\""+lookupdetails+"\"";   
			    }
				xmlStr = xmlStr+"></T>";
        		InputSource source = new InputSource(new StringReader("<data>"+xmlStr+"</data>"));
				Document doc = ZDBGeneralUtil.parseXMLFromRequest(source,"Create RDB Columns",req);
				WritableDataObject dao = ZDBMetaDataFetchUtil.getCompleteDBObject(objId, req);
				Row tblRow = dao.getRow("TableDetails");
				int viewIndex = ZDBMetaDataUtil.getMaxViewIndex(objId);
				ArrayList<Long> refTableIds = new ArrayList<Long>();
				XSSUtil xssUtil = ZDBGeneralUtil.getXSSUtil(req, "antisamyfilter");
	        	for(Element child : getRows(doc)){
	        		addNewColumn(child, dao,tblRow,viewIndex,System.currentTimeMillis(),null,objId,refTableIds,xssUtil);
				}
				DataAccess.update(dao);
			}
			else if(colModType == 4){
				Long colId = colObj.getLong("COLID");
				Long dbId = ZDBCacheAPI.getConfig(objId, req).getDBID();
				Long tableId = ZRGraphUtil.getTableIdByTableObjId(dbId, objId, req);
				// REFERREDCOL uses the getLookupDetails format, where index 0 is the parent table
				// id and index 2 the parent column id. Existing lookups are deleted before the new
				// one is added, so the column ends up with exactly one.
				String[] referredColDet = colObj.getString("REFERREDCOL").split("\\.");
				Long parentColId = Long.parseLong(referredColDet[2]);
				Long parentTableId = Long.parseLong(referredColDet[0]);
				List<Long> relIdsToDelete = ZRRelationUtil.getRelations(dbId, tableId, colId, req);
				for(Long relId : relIdsToDelete) {
					ZRLookupAPI.deleteLookup(dbId, relId, false, false, false,false,req);	
				}
				ZRLookupAPI.addNewLookup(dbId, colId, parentColId, tableId, parentTableId, false, true,req);
				mismatchCount++;
			}
			else if(colModType == 5){
				Long colId = colObj.getLong("COLID");
				// The database and table ids come from the cached config of objId rather than from
				// request parameters.
				Long dbId = ZDBCacheAPI.getConfig(objId, req).getDBID();
				Long tableId = ZDBCacheAPI.getConfig(objId,req).getTableId();
				List<Long> relIds = ZRRelationUtil.getRelations(dbId,tableId,colId,req);
			    for(Long relId:relIds){
			    	ZRLookupAPI.deleteLookup(dbId,relId,true,false,true,true,req);	    
				}
				mismatchCount++;
			}	
		}
		result.put("mismatchCount", mismatchCount);
	}	
	
	/**
	 * Returns the list of tables in remote db.
	 * @param dbId dbid
	 * @return JSONObject which holds the names of the remote tables
	 * @throws Exception
	 */
	public static JSONObject genTableNames(Long dbId) throws Exception {
		Object conDet[] = RemoteDBAPI.getDBConnectionMapDetails(dbId);
	    RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet);
		List<HashMap<String,Object>> res_tables = mdf.getTables(); 
		JSONObject result = new JSONObject();
		result.put("DBOBJECT_NAME_SIZE" , 100); //No I18N
		JSONArray rables = new JSONArray();
		for(HashMap<String,Object> res_tables_map : res_tables){
			String remoteTableName = EscapeUtil.escSplCharsAsHTML(res_tables_map.get("TABLE_NAME").toString()); //No I18N
			rables.put(remoteTableName);
		}
		result.put("Tables", rables); //No I18N
		result.put("RDB_QUALIFIER_START" , "$#"); //No I18N
		result.put("RDB_QUALIFIER_END" , "$#"); //No I18N
		return result;
	}
	
	/**
	 * Gets the list of columns of the table.
	 * @param dbId Database id.
	 * @param tabName table name of remote table.
	 * @param columns in which column names are added.
	 * @throws Exception
	 */
	public static void genColumnNames(JSONArray columns, Long dbId, String tabName) throws Exception {
		Object conDet[] = RemoteDBAPI.getDBConnectionMapDetails(dbId);
	    RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet);
	    List<HashMap<String,Object>> res_columns = mdf.getColumns(tabName);
		for(HashMap<String,Object> res_columns_map : res_columns){
			String remoteColName = EscapeUtil.escSplCharsAsHTML(res_columns_map.get("COLUMN_NAME").toString()); //No I18N
			columns.put(remoteColName);
		}	
	}
	
	/**
	 * Returns the lookup details of the column as a dot separated string.
	 * @param tablename tablename.
	 * @param columnname columnname.
	 * @return lookupdetails in string format.
	 * @throws Exception
	 */
	public static String getLookupDetails(Long dbId, String tablename, String columnname) throws Exception{
		return getLookupDetails(dbId, tablename,null,columnname);
	}
	
	public static String getLookupDetails(Long dbId, String tablename,  String schemaname, String columnname) throws Exception{
		String LookupDetails = null;
		// Looks up the parent column by its stored names, with table id -1 and, on on-premise
		// builds, the same "_" plus dbId suffix that createTable's names get. Only a single
		// matching row is used; zero or several rows give null.
		String sql = SQLQueryAPI.getSQLString("ZDBGetLookupColDetails", new Object[][]{{"DBID",dbId},{"TABLEID",new Long(-1)},{"TABLENAME", getTableNameWithSchemaName(tablename,schemaname)+(ZDBUtil.IS_ONPREMISE_BUILD?"_"+dbId:"")},{"COLUMNNAME","$#"+columnname+"$#"}});//No I18N
		List<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, null);
		if(result.size() == 1){
			Object row[] = result.get(0);
			// Joins result columns 0, 3, 5, 1 and 4 with dots, the
			// tableId.schemaid.colId.colName.colDispName form that createFKConstraint and
			// syncDesign read by position.
			LookupDetails = row[0].toString();
			LookupDetails = LookupDetails+"."; //No I18N
			LookupDetails = LookupDetails+row[3];
			LookupDetails = LookupDetails+"."; //No I18N
			LookupDetails = LookupDetails+row[5];
			LookupDetails = LookupDetails+"."; //No I18N
			LookupDetails = LookupDetails+row[1];
			LookupDetails = LookupDetails+"."; //No I18N
			LookupDetails = LookupDetails+row[4];
		}
		if(LookupDetails != null){
			return LookupDetails;
		}
		return null;
	}
	
	
	/**
	 * Creates a remote-backed table in one new data object: the table details row, then one column
	 * per XML element with view index 1, 2, 3 and so on. After validation, generated ids are
	 * filled in so that the view object id can be read. The DB modified time is updated and the
	 * object is saved, and the view is then marked as a system table. It always returns null.
	 */
	public static ActionForward createTable(ZDBRequest request,Long curTime,Long dbId,Document doc, String tablename,String tableDispName, XSSUtil xssUtil) throws Exception {
	    WritableDataObject dao = new WritableDataObject();
		    Long folderId = request.getOptionalLongParam("FOLDERID");
		    Row tblRow = ZDBMetaDataUtil.addNewRemoteTableDetails(dao,dbId,tablename,tableDispName,request.getOptionalParameter("DESCRIPTION",250),0,curTime,request.getEmailId(),0,folderId,3,ZDBSecurityAPI.getZUID(),xssUtil);//No I18N
		    dao.getRow("ZDBDBObject");
		    // Column 1 of the ZDBView row serves as the view id given to every new column.
		    Object viewId = dao.getFirstValue("ZDBView",1);
		    int viewIndex=1;
            ArrayList<Long> refTableIds = new ArrayList<Long>();
 	        for(Element child : getRows(doc)){
 	        	addNewColumn(child,dao,tblRow,viewIndex++,curTime,null,viewId,refTableIds,xssUtil);
         	}
 	     	ZDBMetaDataUtil.validateTable(dao, true);
	        // Generated values must be filled before the ZDBDBObject ID is read on the next line;
	        // otherwise the id would not be known yet.
	        DataAccess.fillGeneratedValues(dao);
	        Long viewIdAsLong = (Long) dao.getFirstValue("ZDBDBObject", "ID");
	        DataObject daoClone = (DataObject) dao.clone();
			for(int i=0;i<refTableIds.size();i++){
                 	Long objId = ZDBMetaDataUtil.getObjIdForTableId(refTableIds.get(i));
                 	if(objId!=null){ 
			        		daoClone.append(ZDBMetaDataFetchUtil.getCompleteDBObject(objId,request));
					}
         	}
         	updateDBModifiedTime(dbId, request);
			DataAccess.add(dao);
	    	addSystemTableProp(viewIdAsLong, request);
	    	return null;
	}
		
		/**
		 * Runs inside the current transaction through invokeInTransaction, unlike editConnection,
		 * which uses invokeInNewTransaction.
		 */
		private static void updateDBModifiedTime(Long dbId, final ZDBRequest request) throws Exception {
			ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
				public boolean executeCode(Object callBackData) throws Exception {
					ZDBCacheAPI.setDBConfigAndDDLModified(dbId,request);
					return true;
				}
			};
			ZDBPackageAccessUtil.invokeInTransaction(iit, null);
		}

		
		private static void addSystemTableProp(final Long viewIdAsLong, final ZDBRequest request) throws Exception {
			ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
				public boolean executeCode(Object callBackData) throws Exception {
					// Marks the new view with the "zdb.system.table" property set to "true".
					AdminAction.addViewProps("zdb.system.table", "true", viewIdAsLong, request); //No I18N
					return true;
				}
			};
			ZDBPackageAccessUtil.invokeInTransaction(iit, null);
		}
		
		/**
		 * Keeps only direct element children of the root, skipping text and whitespace nodes, so
		 * "<data> <T/> <T/> </data>" gives two elements.
		 */
		private static ArrayList<Element> getRows(Document doc){
 		ArrayList<Element> els = new ArrayList<Element>();
		NodeList childNodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			if(childNodes.item(i) instanceof Element){
				els.add((Element)childNodes.item(i));
			}
		}
		return els;
      }
	
	/**
	 * Turns one XML column element into three metadata rows: a column details row, a ZDBColumn row
	 * and a view-column row, all added to dao. With REFERREDCOLUMN, FKCONSTRAINT (default "2")
	 * decides the kind of link. 2 makes a lookup (RELCOL) that takes the parent column's subtype
	 * and is registered through MultiColLookup, while any other value creates a foreign-key
	 * constraint (REFCOL). Without it, DATATYPE gives the subtype, defaulting to PLAIN.
	 */
	private static Row addNewColumn(Element child, WritableDataObject dao, Row tblRow, int viewIndex, Long curTime, ArrayList alterQuerySpecs,Object viewId,ArrayList<Long> refTableIds,XSSUtil xssUtil) throws Exception {
 		Long subType = null;
        String referredColumn = getAttr(child, "REFERREDCOLUMN");
        String dataType = null;
		if(referredColumn != null){
			String fkValue = getAttr(child, "FKCONSTRAINT") != null ? getAttr(child,"FKCONSTRAINT") : "2";//No I18N
			int fkConstraint = Integer.parseInt(fkValue);
			subType = fkConstraint == 2 ? ZDBUserDefinedTypeAPI.RELCOL : ZDBUserDefinedTypeAPI.REFCOL;
		}
		else{
				subType = getSubType(child);
		}
		Integer geoRole = ZDBGeneralUtil.getOptionalIntAttr(child, "GEOROLE","RDBAction.addNewColumn");
		if(subType == ZDBUserDefinedTypeAPI.RELCOL){
			String refDetails = getAttr(child, "REFERREDCOLUMN");
			String[] arr = refDetails.split("\\.");
			// Index 2 of the referred string is the parent column id, and index 2 of its details
			// is the parent's subtype, which the lookup column takes as its own.
			Object[] fkColDetails =ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
			subType = (Long)fkColDetails[2];
		}
        dataType = ZDBUserDefinedTypeAPI.getDataTypeForSubType(subType);
        String colName = child.getAttribute("FIELDNAME");  
        // tblRow field 1 is the table id the new column belongs to. The maximum size comes from
        // the resolved subtype.
        Row colRow = ZDBMetaDataUtil.createRemoteColumnDetails(tblRow.get(1), colName, dataType, ZDBUserDefinedTypeAPI.getMaxSize(subType),xssUtil);
        colRow.set(9,getAttr(child, "DEFAULT"));
        Row zdbColRow = ZDBMetaDataUtil.createZDBColumn(viewId, colRow.get(1),subType,geoRole,true,colName);
        colRow.set(8,getAttr(child, "DESCRIPTION"));
        // MANDATORY="true" sets field 5 to false and anything else sets it to true, so the field
        // holds the negation of MANDATORY.
        colRow.set(5,!"true".equals(getAttr(child, "MANDATORY")));
 		// On SAS, auto-number columns also set field 6 to true.
 		if (PersistenceInitializer.onSAS() && subType.longValue() == ZDBUserDefinedTypeAPI.AUTO_NUMBER.longValue()) {
 			colRow.set(6, true);
 		}
		dao.addRow(colRow);
		dao.addRow(zdbColRow);
        Row zdbViewCol = ZDBMetaDataUtil.createZDBViewColumn(viewId, colRow.get(1), viewIndex);
        ZDBMetaDataUtil.setNumericFormat(zdbViewCol, subType);
        setCRMFormat(child,zdbColRow,zdbViewCol,colRow,subType);
        dao.addRow(zdbViewCol);
        if (alterQuerySpecs != null) {
        	alterQuerySpecs.add(ZDBMetaDataUtil.getAddNewColumnSQL(colRow, subType));
		}
		if(referredColumn != null ){	
        	String refDetails = getAttr(child, "REFERREDCOLUMN");
    		String fkValue = getAttr(child,"FKCONSTRAINT") != null ? getAttr(child,"FKCONSTRAINT") : "2";//No I18N
    		int fkConstraint = Integer.parseInt(fkValue);
    		if(fkConstraint == 2){
    				// Reads DBID from the ZDBDBObject row already in dao, so the caller must have
    				// loaded or created that row first.
    				long dbId = (Long) dao.getRow("ZDBDBObject").get("DBID");
    				String[] arr = refDetails.split("\\.");
    				Object[] fkColDetails = ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
    				int parentType = ((Long)fkColDetails[2]).intValue();
    				Integer lookupType = (Integer)fkColDetails[7];
    				// A lookup whose parent is itself a REFCOL column is rejected with
    				// LOOKUP_ON_LOOKUP, using column field 11 in the message.
    				if(parentType == ZDBUserDefinedTypeAPI.REFCOL.longValue()){
    					throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP,new Object[]{colRow.get(11)},null);
    				}
    				// A non-null message from MultiColLookup is reported as CYCLIC_RELATION and
    				// stops the column from being added. On success, ZDBColumn field 16 is set to
    				// RELCOL.
    				String errmsg = MultiColLookup.addLookUpforNewColumn(dbId,colRow, new Long(arr[2]), dao,(String)tblRow.get(3));
    				if(errmsg != null){
    					throw new ZDBException(ZDBMetaDataErrorCodes.CYCLIC_RELATION,null,null);
    				}
					zdbColRow.set(16,Integer.parseInt(ZDBUserDefinedTypeAPI.RELCOL.toString()));//No I18N
		            dao.updateRow(zdbColRow);
    				
    		}
    		else{
    				createFKConstraint(dao, colRow, zdbColRow, refDetails, alterQuerySpecs, refTableIds, zdbViewCol,fkConstraint);
    			}
		}
    		checkDefaultVsDataType(subType,colRow);
    		return colRow;
        }

	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so both absent and empty
	 * are treated as null here.
	 */
	private static String getAttr(Element child,String attrName) {
		String value = child.getAttribute(attrName);
		return value !=null && value.length()>0?value:null;
	}

       /**
        * A non-numeric DATATYPE throws NumberFormatException, and an absent one gives PLAIN.
        */
       private static Long getSubType(Element child){
	 	String value = getAttr(child,"DATATYPE");
		return value!=null?new Long(value):ZDBUserDefinedTypeAPI.PLAIN;//No I18N
	}

	 /**
	  * Copies optional formatting attributes by subtype. Decimal numbers take DECIMALPLACE;
	  * currency takes DECIMALPLACE, NEGATIVESIGN, CURRENCYFORMAT and both separator symbols; dates
	  * take DATEFORMAT; plain text takes MAXLENGTHSIZE, which must be an integer. It returns true
	  * if any value was set.
	  */
	 private static boolean setCRMFormat(Element child, Row zdbColRow, Row zdbViewColRow, Row colRow, Long subType) throws Exception {
	    boolean isModified = false;	
		if(subType.longValue() == ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.longValue()){
			String decimalPlace =  getAttr(child,"DECIMALPLACE");
			if(decimalPlace!=null){
				zdbViewColRow.set(11,decimalPlace);
				isModified = true;	
			}	
	    }
		else if(subType.longValue() == ZDBUserDefinedTypeAPI.CURRENCY.longValue()){
			String decimalPlace = getAttr(child,"DECIMALPLACE");
			if(decimalPlace!=null){
				zdbViewColRow.set(11,decimalPlace);
				isModified = true;	
			}	
			String negSign = getAttr(child,"NEGATIVESIGN");
			if(negSign!=null){
				zdbViewColRow.set(14,negSign);
				isModified = true;	
			}	
			String curFrmt = getAttr(child,"CURRENCYFORMAT");
			if(curFrmt!=null){
				zdbColRow.set(10,curFrmt);
				isModified = true;	
			}
			String thouSep = getAttr(child,"THOUSANDSEPSYMBOL");
			if(thouSep!=null){
				zdbViewColRow.set(17,thouSep);
				isModified = true;	
			}
			String decSep = getAttr(child,"DECIMALSEPSYMBOL");
			if(decSep!=null){
				zdbViewColRow.set(18,decSep);
				isModified = true;	
			}
		}
		else if(subType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() || subType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()){
			String dateFrmt = getAttr(child,"DATEFORMAT");
			if(dateFrmt!=null){
				zdbViewColRow.set(15,dateFrmt);
				isModified = true;	
			}	
		}
		else if(subType.longValue() == ZDBUserDefinedTypeAPI.PLAIN.longValue()){
	 		String maxSize = getAttr(child,"MAXLENGTHSIZE");
	 		if(maxSize!=null){
	 			colRow.set(10,Integer.parseInt(maxSize));
	 			isModified = true;	
	 		}
		}
		return isModified;
	}

	private static void createFKConstraint(WritableDataObject dao, Row colRow, Row zdbColRow, String refDetails, ArrayList alterQuerySpecs,ArrayList<Long> refTableIds,Row zdbViewCol,int fkConstraint) throws Exception {
		String[] arr = refDetails.split("\\.");
		//tableId.schemaid.colId.colName.colDispName
		Long refTableId = new Long(arr[0]);
		Object[] refColDet = ZDBMetaDataUtil.getColDetails(new Long(arr[2]));
		Long refColType = (Long) refColDet[2];
		// A REFCOL parent is rejected with LOOKUP_ON_LOOKUP before anything is added.
		if(ZDBUserDefinedTypeAPI.REFCOL.equals(refColType)){
			throw new ZDBException(ZDBMetaDataErrorCodes.LOOKUP_ON_LOOKUP,new Object[]{colRow.get(11)},null);
		}
		// Records each referenced table id once, so the list has no duplicates however many
		// columns point at the same table.
		if(!refTableIds.contains(refTableId)){
			refTableIds.add(refTableId);
		}
		ZDBMetaDataUtil.createFKConstraint(dao, colRow, zdbColRow, new Long(arr[0]), new Long(arr[1]), new Long(arr[2]), arr[3],arr[4], alterQuerySpecs, false, null, zdbViewCol, fkConstraint);
	}
	
	private static void checkDefaultVsDataType(Long subType, Row colRow) throws Exception {
		colRow.get(9);
	}

	private static void executeSqlScript(String sqlFile, String dbName, int dbtype,int serviceName, ZDBRequest req) throws Exception {
		// The QA connection values come from remotedb_qa.properties under the server directory,
		// and only slots 1 to 7 of a ten-slot connection array are filled.
		String connparam_filepath = AppResources.getProperty("server.dir")+"/conf/ZohoDB/remotedb_qa.properties";
		FileReader connparam_reader = new FileReader(connparam_filepath);
		Properties connparam_properties = new Properties();
		connparam_properties.load(connparam_reader);
		Object conDet[] = new Object[10];
		conDet[1] = connparam_properties.getProperty("HOSTNAME");//no i18n
		conDet[2] = connparam_properties.getProperty("PORT");//No I18N
		conDet[3] = connparam_properties.getProperty("USERNAME");//No I18N
		conDet[4] = connparam_properties.getProperty("PASSWORD");//No I18N
		conDet[5] = dbName;
		conDet[7] = dbtype;
		conDet[6] = serviceName;
	    RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet); 
		String delimiter = ";";//No I18N
		Scanner scanner;
		try {
			String sql_filepath = AppResources.getProperty("service.startPath")+"/qa/RemoteDB/sqlscripts/"+sqlFile+".sql";
		 // Splits the script on every ";", so a semicolon inside a string literal also ends a
		 // statement.
		 scanner = new Scanner(new File(sql_filepath)).useDelimiter(delimiter);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			String errMSG = "SQL FILE NOT FOUND";//No I18N
			throw new ZDBException(RemoteDBErrorCodes.RDB_QA_ERROR_CODE,new Object[]{errMSG},null);
		}
		Statement currentStatement = null;
		while(scanner.hasNext()) {

	        // The delimiter is put back on each piece before execution. Any text after the last
	        // ";" is also executed, with a ";" added.
	        String rawStatement = scanner.next() + delimiter;
	        Connection conn = null;
	        try{
	        	// Opens a fresh connection for each statement and closes it after that statement.
	        	// The first failing statement stops the script with RDB_QA_ERROR_CODE and its text
	        	// in the message.
	        	conn = mdf.getConnection();
	            currentStatement = conn.createStatement();
	            currentStatement.execute(rawStatement);
	        }
	        catch(SQLException e){
	        	e.printStackTrace();
	        	String errMSG = "Statment Executed > "+rawStatement +" ERROR : "+e.toString();//No I18N
				throw new ZDBException(RemoteDBErrorCodes.RDB_QA_ERROR_CODE,new Object[]{errMSG},null);
	        } finally {
	        	if(currentStatement != null) {
                    try{
                    	
                    	currentStatement.close();
                    } 
                    catch(SQLException e){
			        	e.printStackTrace();
						throw new ZDBException(RemoteDBErrorCodes.RDB_QA_ERROR_CODE,new Object[]{e.toString()},null);
                    }
           }
           currentStatement = null;
        if(conn!=null){
            		conn.close();
            	}
        }
	    }
	    scanner.close();
	 }
	private static void executeAlterTableName(String tableName, String alterName, String dbName, int dbtype, int serviceName, ZDBRequest req) throws Exception{
		String connparam_filepath = AppResources.getProperty("server.dir")+"/conf/ZohoDB/remotedb_qa.properties";
		FileReader connparam_reader = new FileReader(connparam_filepath);
		Properties connparam_properties = new Properties();
		connparam_properties.load(connparam_reader);
		Object conDet[] = new Object[10];
		conDet[1] = connparam_properties.getProperty("HOSTNAME");//no i18n
		conDet[2] = connparam_properties.getProperty("PORT");//No I18N
		conDet[3] = connparam_properties.getProperty("USERNAME");//No I18N
		conDet[4] = connparam_properties.getProperty("PASSWORD");//No I18N
		conDet[5] = dbName;
		conDet[7] = dbtype;
		conDet[6] = serviceName;
	    RemoteDBAPI mdf = RemoteDBAPI.getRemoteMetaDataFetcherObject(conDet);
		// The table names are placed into the ALTER TABLE text as given, without quoting.
		String statement = "ALTER TABLE "+tableName+" RENAME TO "+alterName;//No I18N
		Connection conn = null;
		Statement currentStatement = null;
		try{
        	conn = mdf.getConnection();
            currentStatement = conn.createStatement();
            currentStatement.execute(statement);
        }
        catch(SQLException e){
        	e.printStackTrace();
        	String errMSG = "Statement : "+statement +" ERROR : "+e.toString();//No I18N
			throw new ZDBException(RemoteDBErrorCodes.RDB_QA_ERROR_CODE,new Object[]{errMSG},null);
        } finally {
        	if(currentStatement != null) {
                try{
                	
                	currentStatement.close();
                } 
                catch(SQLException e){
		        	e.printStackTrace();
					throw new ZDBException(RemoteDBErrorCodes.RDB_QA_ERROR_CODE,new Object[]{e.toString()},null);
                }
       }
       	currentStatement = null;
       	if(conn != null){
       		conn.close();
       	}
		
	}
	}
	
	/**
	 * Write the table name with schema as JSONArray
	 * @param tbDetails Array of object contains tablename, schemaname and its objectid
	 * @return JSONArray having the tablename with schema
	 */
	public static JSONArray writeTableNamesAsJsonArray(List<Object[]> tbDetails) throws JSONException {
		JSONArray tablesArray = new JSONArray();
		for(Object[] tbDetail : tbDetails){
			JSONObject tablewithSchema = new JSONObject();
				tablewithSchema.put("OBJID", String.valueOf(tbDetail[0]));
				tablewithSchema.put("DISPLAYNAME", tbDetail[1]);
			tablewithSchema.put("TABLENAME", new String((String)tbDetail[2]).replaceAll("\\$\\#", "\"").replaceAll("__SEPARATOR__","\"."+"\""));
			tablesArray.put(tablewithSchema);
		}
		return tablesArray;
	}

   /**
	* To add a remote db design sync schedule.
	* @param dbId - Object id of the the database for which the design must be synced with the remote database.
	* @param zuId - Zuid of the user who has scheduled the activity.
	*/
	public static void createRemoteDBDesignSyncSchedule(Long dbId,Long zuId) throws Exception{
		// The delay in milliseconds comes from the remotedb.design.sync.schedule.starttime
		// setting, defaulting to 30000, and must parse as an Integer.
		long millisecs = Integer.valueOf(ZDBGlobalSettings.get("remotedb.design.sync.schedule.starttime", "30000")).intValue();//No i18n
		String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs);
		// The task receives dbId as a string with type java.lang.Long and runs once under the
		// named one-time scheduler on behalf of zuId.
		ZDBSchedulerUtil.updateSchedule(dbId+"", "java.lang.Long", schedulerName, RDBDesignSyncTask.REMOTEDB_DESIGN_SYNC_SCHEDULE_DETAILS, zuId);
	}
	/**
	* To update the status of the sync design process in the sync design details table.
	* @param connId - Connection id of the the database for which the design must be synced with the remote database.
	* @param dbId - Object id of the the database for which the design must be synced with the remote database.
	* @param status - Status of the sync design process.
	*/
	public static void updateSyncDesignDetailsTable(Long connId, Long dbId, int status) throws Exception{
		// Records the status with blank details and the current time as the last fetch time.
		updateSyncDesignDetailsTable(connId,dbId,status,"",new Long(System.currentTimeMillis())); //No i18n
	}
	/**
	* To update the status of the sync design process in the sync design details table.
	* @param connId - Connection id of the the database for which the design must be synced with the remote database.
	* @param dbId - Object id of the the database for which the design must be synced with the remote database.
	* @param status - Status of the sync design process.
	* @param statusDetails - Failure trace for sync design failure case.
	* @param lastFetchTime - Time of the sync design process.
	*/
	public static void updateSyncDesignDetailsTable(Long connId, Long dbId, int status,String statusDetails,Long lastFetchTime) throws Exception{
		// Writes status, detail and fetch time for this database and connection. GETSYNCDETAILS
		// later reads the status at index 1 and the detail at index 2.
		String sql = SQLQueryAPI.getSQLString("ZRUpdateRemoteDBSyncDetailsTable", new Object[][]{{"DBID", dbId}, {"CONNECTIONID", connId}, {"STATUS", status}, {"SYNCDETAIL", statusDetails},{"LASTFETCHTIME",lastFetchTime}}, true); //No i18n
		SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(dbId));
	}
	/**
	* To get the status of the last issued sync design process.
	* @param dbId - Object id of the the database for which the design must be synced with the remote database.
	* @return - It returns an arrayObject with 1 index as STATUS and 2 index as SYNCDETAIL.
	*/
	public static Object[] getSyncDetails(Long dbId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZRGetRemoteDBSyncDetailsTable", new Object[][]{{"DBID", dbId}}, true); //No i18n
		// Returns only the first row of the sync-details query for dbId.
		return SQLQueryAPI.getFirstResultAsArray(sql,new RptSQLAdapter(dbId));
	}
	/**
	* To get the status message of the last issued sync design process.
	* @param status - Status of the sync design process.
	* @return - JSONObject whose lastSyncStatus key holds the status message.
	*/
	public static JSONObject getSyncDetailsJson(int status,ZDBRequest req){
		JSONObject result = new JSONObject();
		// Looks up the message key for the status in RemoteDBConstants.STATUSMESSAGE and localizes
		// it for this request.
		result.put("lastSyncStatus",I18NAPI.g(req,RemoteDBConstants.STATUSMESSAGE.get(status)));//No i18n
		return result;
	}
}
