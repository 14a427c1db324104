/*
 * Serves the HTTP actions that link reports databases to external data sources. These cover
 * testing a connection and listing its tables, previewing sample rows, creating or editing data
 * sources and the tables imported from them, and saving sync schedules and import settings.
 * execute handles the read-style actions selected by ZDBACTION and then calls the superclass,
 * while executeInTxn handles actions that create, sync, edit or delete. Connection details arrive
 * as a CONNDETAILS JSON object keyed through CLOUDDBDATASOURCE_LABEL, and most storage and
 * fetching goes through ZRCloudDBAPI. For LOCALDATABASE a first call sends an agent task and
 * returns its AGENT_TASKID, and a repeat call carrying that id reads the agent's sample CSVs.
 */
package com.adventnet.zoho.db.clouddb;

import com.adventnet.zoho.db.api.ZDBReportAPIUtil;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.TxnAction;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ZDBImportAPI;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.importutil.ZRWebOAuthUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.restapi.util.ZRAPICommonUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.agent.ZRAgent;
import com.zoho.reports.agent.ZRAgentAPI;
import com.zoho.reports.agent.ZRAgentAPIErrorCodes;
import com.zoho.reports.agent.ZRAgentDBTaskAPI;
import com.zoho.reports.agent.importutil.ZROnPremiseImport;
import com.zoho.reports.agent.importutil.ZROnPremiseImportAPI;
import com.zoho.reports.agent.util.ZRAgentUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Struts action built on TxnAction; the implemented interfaces supply the constants used below,
 * such as LOCALDATABASE, JDBCCONNECTION, GOOGLEBIGQUERY, CLOUDDBDATASOURCE_LABEL and the error
 * codes that are thrown.
 */
public class ZRCloudDBAction extends TxnAction implements ZDBMetaDataConstants,SQLQueryColConstants,CloudDBConstants,LocalDatabaseErrorCodes,ZDBCommonErrorCodes{
	/**
	 * Database type table loaded once when the class is initialised.
	 */
	static final JSONObject DBTYPES = DbTypeUtil.getDbTypes();
	static final Logger LOGGER = Logger.getLogger(ZRCloudDBAction.class.getName());
	
	/**
	 * OAuth2 client settings filled once by the static block below; oauthCallBack reads CLIENTID,
	 * CLIENTSECRET and TOKENURL from it.
	 */
	public static final Map<String, String> GBQ_OAUTH2PARAMS = new HashMap<>();
	
	static {
		// Values are read during static initialisation, so a setting changed later is not seen
		// until the class is loaded again.
		GBQ_OAUTH2PARAMS.put("CLIENTID", ZDBGlobalSettings.get("analytics.google.bigquery.clientid"));
		GBQ_OAUTH2PARAMS.put("CLIENTSECRET", ZDBGlobalSettings.get("analytics.google.bigquery.clientsecret"));
		GBQ_OAUTH2PARAMS.put("SCOPE", ZDBGlobalSettings.get("analytics.google.bigquery.scope"));
		GBQ_OAUTH2PARAMS.put("AUTHURI", ZDBGlobalSettings.get("analytics.google.bigquery.authuri"));
		GBQ_OAUTH2PARAMS.put("TOKENURL", ZDBGlobalSettings.get("analytics.google.bigquery.tokenurl"));
	}
	
	/**
	 * Dispatches on the required ZDBACTION parameter, which fails in getRequiredParam before any
	 * branch when absent. An unknown action does nothing here. Every path that neither throws nor
	 * returns early ends in super.execute, including the actions handled below.
	 */
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		String action           = req.getRequiredParam("ZDBACTION");
		// Tests the connection in CONNDETAILS and answers with its table list, or with an agent
		// task id for local databases.
		if(action.equals("TESTANDFETCHTABLES")) {
			getTablesFromCloudDB(req,response);			
		}
		else if(action.equals("SHOWPREVIEW")){
			showPreview(req,response);
		}
		else if(action.equals("SHOWPREVIEWFOREXISTIMP")){
			showPreviewForExistImport(req,response);
		}else if(action.equals("SHOWPREVIEWFOREXISTIMPNEWCONN")){
			showPreviewForExistImportNewConnection(req,response);
		}
		
		else if(action.equals("FETCHEXISTINGCONNECTIONS")) {
			fetchExistingConnections(req,response);
		}else if (action.equals("ISCLOUDDBTABLE"))
		{
			// Answers in plain text with the connection id of the table's data source, or the
			// literal text null when ZRCloudDBAPI finds none.
			Long objId = req.getRequiredLongParam("OBJID");
			
			 PrintWriter out = response.getWriter();
			 Long connId = (Long) ZRCloudDBAPI.cloudDBTblConnId(objId);
			 
			 if(connId != null)
			 {
			 out.write(connId.toString());
			 }
			 else{
			 out.write("null");
			 }
			
		}
		else if(action.equals("FETCHTABLESFOREXISTIMP")) {
			fetchTablesForExistImpCheck(req,response);
		}
		else if(action.equals("VALIDATETABLENAMES")){
			// Checks proposed reports table names before an import is created; TABLEDETAILS is
			// required in practice, since new JSONObject throws on a null or malformed string.
			Long dbId = req.getOptionalLongParam("DBID");
			JSONObject obj = new JSONObject();
		    JSONObject tabledetails = new JSONObject(req.getParameter("TABLEDETAILS"));
		    
			// With no DBID a new database is about to be created, so only its name and the
			// multi-table count are checked, and the early return of null skips super.execute.
			if(dbId == null){
				ZDBMetaDataUtil.validateDBName(tabledetails.getString("DBNAME"), req.getZUID());
				// Only fetch type 3 with a MULTIPLETABLE entry is counted; with the default limit
				// of 100, an array of 101 tables throws CLOUDDB_MULTIPLETABLE_MAX_TABLECOUNT
				// carrying the limit as its argument.
				if(tabledetails.has("DATAFETCHTYPE") && tabledetails.getInt("DATAFETCHTYPE") == 3 && tabledetails.has("MULTIPLETABLE")){
					JSONArray multipleTbl = new JSONArray();
					// The cast throws ClassCastException if MULTIPLETABLE holds anything other
					// than a JSON array.
					multipleTbl = (JSONArray) tabledetails.get("MULTIPLETABLE");
					// The limit setting is parsed on each check; a non-numeric value in
					// clouddb.mulitipletable.max.tablecount makes parseInt throw
					// NumberFormatException.
					if(multipleTbl.length() > Integer.parseInt(ZDBGlobalSettings.get("clouddb.mulitipletable.max.tablecount", "100"))){
						throw new ZDBException(CLOUDDB_MULTIPLETABLE_MAX_TABLECOUNT,new Object[]{ZDBGlobalSettings.get("clouddb.mulitipletable.max.tablecount", "100")},null);
					}
				}
				return null;
			}
			
			// With an existing database, DATAFETCHTYPE is required; getInt throws JSONException
			// when it is missing.
			int datafetchType = tabledetails.getInt("DATAFETCHTYPE");
			
			// Types 1 and 2 carry one table or query under SINGLETABLEORQUERY, wrapped in a
			// one-element array so validateReportsTableNames handles both shapes the same way;
			// every other type is treated as a multi-table request.
			if(datafetchType == 1 || datafetchType == 2){
				JSONObject tableOrQuery = (JSONObject) tabledetails.get("SINGLETABLEORQUERY");
				JSONArray singleTbl = new JSONArray();
				singleTbl.put(tableOrQuery);
				validateReportsTableNames(dbId, singleTbl);
			}else{
				JSONArray multipleTbl = new JSONArray();
				multipleTbl = (JSONArray) tabledetails.get("MULTIPLETABLE");
				if(multipleTbl.length() > Integer.parseInt(ZDBGlobalSettings.get("clouddb.mulitipletable.max.tablecount", "100"))){
					throw new ZDBException(CLOUDDB_MULTIPLETABLE_MAX_TABLECOUNT,new Object[]{ZDBGlobalSettings.get("clouddb.mulitipletable.max.tablecount", "100")},null);
				}
				validateReportsTableNames(dbId, multipleTbl);
			}
			
		}else if (action.equals("EDITCONNECTION")) {
			fetchDetForEditConn(req,response);
		}else if (action.equals("FETCHSYNCDET")) {
			fetchSyncDet(req,response);
		}else if(action.equals("SHOWMODEDIT")){
			// Passes the raw servlet request, because fetchTblImpSettings builds its own
			// ZDBRequest and also hands the raw request to getColumnAndPermissionDetails.
			fetchTblImpSettings(request,response);
		}
		return super.execute(mapping, form, request, response);
	}
	/**
	 * Runs the actions that create, sync, edit or delete data sources and imported tables. Each
	 * handler writes its own response body, and the method returns null on every path that does
	 * not throw, so no Struts forward follows.
	 */
	public ActionForward executeInTxn(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
					throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(request);

		String message = null;
		String action           = req.getRequiredParam("ZDBACTION");
		// Both create actions share one handler; whether a new database is made depends on whether
		// CONNDETAILS carries a DBID, not on which action name was sent.
		if(action.equals("CREATEDATASRCANDTBL")) {
			newImportCreateCloudDBTbl(req,response);
		}
		else if(action.equals("CREATEDATASRCDBANDTBL")) {
			newImportCreateCloudDBTbl(req,response);	
		}else if(action.equals("CREATEDATASRCFOREXISTINGTABLE")) {
			createDataSourceForExistingTable(req,response);
		}
		else if(action.equals("EXISTIMPORTCLOUDDB")) {
			existImportCreateCloudDBTbl(req,response);
		}
		else if(action.equals("REFETCHCLOUDDBTBL")) {
			// Re-fetches one table from its connection; the arguments are the connection id
			// followed by the object id.
			ZRCloudDBAPI.syncCloudDBTable(req.getRequiredLongParam("CONNECTIONID"),req.getRequiredLongParam("OBJID"),req);
		}
		else if(action.equals("SYNCNOW")) {
			Long connId = req.getRequiredLongParam("CONNECTIONID");
			Long dbId = req.getRequiredLongParam("DBID");
			// Starts an immediate sync for the connection within the given database, passing the
			// caller's user id.
			ZRCloudDBAPI.connectorSyncNow(connId,dbId,req.getZUID(),req);
		}else if(action.equals("SAVEEDIT")){
			saveEditConn(req,response);
		}else if(action.equals("SAVESYNC")){
			saveSync(req,response);
		}else if(action.equals("DELETECONNECTOR")){
			ZRCloudDBAPI.deleteCloudDBDatasource(req.getRequiredLongParam("CONNECTIONID"), req.getRequiredLongParam("DBID"), req);
			// Success is reported as plain text rather than JSON; a failing delete throws before
			// this write.
			response.getWriter().write("Data Source removed successfully");
		}else if(action.equals("SAVEMODEDIT")){
			// saveImportSettings writes nothing to the response body.
			saveImportSettings(req);
		}else if(action.equals("OAUTHCALLBACK")){
			oauthCallBack(req,response);
		}
		return null;
	}	
	
	/**
	 * Attaches an existing reports table to a data source and creates the database and data source
	 * first when their ids are absent. It then records import properties, sets up the batch import
	 * and sync schedules, and answers with the ids and names. For LOCALDATABASE with fetch type 3,
	 * the first call only dispatches an agent task and returns its id.
	 */
	private static void createDataSourceForExistingTable(ZDBRequest req,HttpServletResponse response) throws Exception {
		Long objId =  req.getOptionalLongParam("OBJID");
		Long dbId = req.getOptionalLongParam("DBID");
		String viewName = req.getParameter("EXISTTBLNAME");
		// -10 marks a connection not yet known; it is replaced when CONNDETAILS has a
		// CONNECTIONID, and otherwise a new data source is created further down.
		Long connId = -10L;
		JSONObject params = new JSONObject();
		
		JSONObject tabledetails = new JSONObject(req.getParameter("TABLEDETAILS"));
		String schImpType = req.getParameter("SCHEDULEIMPORTTYPE");
		String connDetails = req.getParameter("CONNDETAILS");
		JSONObject dataSource = new JSONObject(connDetails);
		// Both values are cast straight to Integer, so a number sent as a JSON string fails with
		// ClassCastException.
		int serviceName = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(SERVICENAME));
		int datafetchtype = (Integer) tabledetails.get("DATAFETCHTYPE");
		
		// First phase of the two-call agent flow. With no AGENT_TASKID yet, the caller's right to
		// use the agent is checked against the database when one is named, otherwise as agent
		// owner or admin. A task to build sample CSVs for the listed tables is then sent and only
		// its id is returned, and the client repeats the call with AGENT_TASKID to reach the code
		// below.
		if(serviceName == LOCALDATABASE && datafetchtype == 3 && req.getParam("AGENT_TASKID") == null){
			if(dataSource.has(CLOUDDBDATASOURCE_LABEL.get(DBID))){
				ZRAgentAPI.validateOrgUserToSendAgentTask(Long.parseLong(dataSource.getString("AGENTID")), Long.parseLong(dataSource.getString(CLOUDDBDATASOURCE_LABEL.get(DBID))), req);
			}else{
				ZRAgentAPI.validateAgentOwnerOrAnalyticsAdmin(Long.parseLong(dataSource.getString("AGENTID")), req);
			}
			String taskId = ZRAgentDBTaskAPI.sendSampleCSVTaskForMultipleTables(dataSource, tabledetails, req);
			JSONObject res = new JSONObject();
			res.put("AGENT_TASKID", taskId);
			response.getWriter().write(res.toString());
			return;
		}
		
		// A DBID inside CONNDETAILS overrides the DBID request parameter; String.valueOf followed
		// by parseLong accepts the id whether the JSON holds it as a number or a string.
		if(dataSource.has(CLOUDDBDATASOURCE_LABEL.get(DBID))) {
			dbId = Long.parseLong(String.valueOf(dataSource.get(CLOUDDBDATASOURCE_LABEL.get(DBID))));
		}
		
		if(dataSource.has(CLOUDDBDATASOURCE_LABEL.get(CONNECTIONID))) {
			connId = Long.parseLong(String.valueOf(dataSource.get(CLOUDDBDATASOURCE_LABEL.get(CONNECTIONID))));
		}
		
		String desc = null;
		String dbName = (String) tabledetails.get("DBNAME");
		
		// When the id is -10, a new database is created from DBNAME and DESCRIPTION in
		// TABLEDETAILS, and its id is used for the rest of the method.
		if(dbId == -10L) {
			desc = (String) tabledetails.get("DESCRIPTION");
			dbId =  ZDBImportAPI.createDB(dbName, desc, req);
		}
		
		// A new data source gets ISNEWCONNECTION in params and a sync-now schedule; both come
		// after creation because they need the new connId.
		if(connId == -10L) {
			connId = createNewCloudDBDataSource(dbId, dataSource, req);
			params.put("ISNEWCONNECTION",true);
			ZRCloudDBAPI.createSyncNowUpdateSchedule(connId,req);
		}
		
		String[] matchColsArr = null;
		String tableConfig = null;
		List objIdArr = new ArrayList();
		String matchingcolstr = null;
		// Format-error handling defaults to 0 when ZOHO_ON_FORMAT_ERROR is absent.
		int onImpErr = req.getIntParam("ZOHO_ON_FORMAT_ERROR",0);
		// Fixed date format for these imports; showPreview sets the same pattern as a request
		// attribute for its parse.
		String dateFormat = "dd/MM/yyyy HH:mm:ss";
			
		// Only fetch types 1 and 2 record import properties here; any other type goes straight to
		// scheduling with objIdArr left empty.
		if(datafetchtype == 1 || datafetchtype == 2){
			matchingcolstr = req.getParameter("MATCHINGCOLS");
			// A missing FILENAME aborts the request here, before any import property is written.
			String fileName = req.getRequiredParam("FILENAME");
			tableConfig = req.getParam("TABLECONFIG");
			if(tableConfig != null){
				params.put("TABLECONFIG", tableConfig);
			}
			JSONObject singleTblOrQuery = (JSONObject) tabledetails.get("SINGLETABLEORQUERY");
			// Import properties and the sync-details row are written only when OBJID was sent;
			// otherwise setBatchImpParams below still receives a list holding null.
			if(objId != null){
				updateCloudDBTblImpProps(connId,objId,datafetchtype,singleTblOrQuery,req);
				// Registers the table against the connection, passing 0 and null for the remaining
				// sync fields.
				ZRCloudDBAPI.updateSyncDetailsTable(connId,objId,0,null);
			}
			if(matchingcolstr != null && !matchingcolstr.equals(""))
			{
				matchColsArr = matchingcolstr.split(",");
			}
			// The single table sits at index 0 of the id list handed to setBatchImpParams.
			objIdArr.add(0,objId);
			// The caller's SCHEDULEIMPORTTYPE is used here, whereas newImportCreateCloudDBTbl
			// always passes TRUNCATEADD.
			ZRCloudDBAPI.setBatchImpParams(dbId, connId, objIdArr, tabledetails, onImpErr, schImpType, false,
											matchingcolstr,dateFormat,datafetchtype,params);
			
			// Lookups are added only when JOINSLIST is present; its value is not read here, only
			// whether it exists.
			String joinDetailsAsXML = req.getParam("JOINSLIST");
			if(joinDetailsAsXML!=null){
				ZRCloudDBAPI.addLookup(objId,dbId,req, response);
			}
		}
		
		// Schedules are created under the user id resolved from dbId rather than the caller's own
		// id.
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
		
		// Links the connection to the agent in AGENTID; getString throws when AGENTID is absent
		// and parseLong throws when it is not numeric.
		if(serviceName == LOCALDATABASE){
			Long agentId = Long.parseLong(dataSource.getString("AGENTID"));
			ZRAgentUtil.setAgentIdAndConnectionId(connId, agentId);
		}
		
		ZRCloudDBAPI.createBatchSchedule(params,zuId, serviceName);
		String schedulerName = req.getParameter("SCHEDULERNAME");
		// SCHEDULERNAME must be present, since equals is called on it. The literal none updates
		// the schedule with no time zone or user, and any other name sets it with SCHEDULETIMEZONE
		// and a warning mail count.
		if(!schedulerName.equals("none"))
		{
			String timeZone = req.getParameter("SCHEDULETIMEZONE");
			ZRCloudDBAPI.updateCloudDBSyncSchedule(connId, schedulerName, timeZone, zuId, serviceName);
			// Failure warning mail count defaults to 1 when ZDBSCHFAILWARNCOUNT is absent.
			int schFailWarnMailCnt = req.getIntParam("ZDBSCHFAILWARNCOUNT", 1);
			ZRCloudDBAPI.updateSchFailWarnMailCnt(connId, schFailWarnMailCnt);
		}
		else
		{
			ZRCloudDBAPI.updateCloudDBSyncSchedule(connId, schedulerName, null, null, serviceName);
		}
		
		// Ids are written as strings; an absent OBJID appears as the text null through
		// String.valueOf.
		JSONObject res = new JSONObject();
		res.put("DBID",String.valueOf(dbId));
		res.put("OBJID", String.valueOf(objId));
		res.put("NAME",viewName);
		res.put("EMAILID",req.getEmailId());
		res.put("CLOUDSOURCENAME",ZRCloudDBAPI.getCloudSourceName(connId));
		
		ZDBReportClientAPIUtil.setJSONContentType(response,"CREATEDATASRCANDTBL.txt");
		response.getWriter().write(res.toString());
	}
	
	/**
	 * Tests a connection described by CONNDETAILS and lists its tables. For LOCALDATABASE outside
	 * on-premise builds, it sends an agent task and returns the task id instead. When the JSON
	 * names a database, a new connection must not duplicate a stored one. An existing connection
	 * is checked for ownership, and its sync details are added to the same result.
	 */
	private static void getTablesFromCloudDB(ZDBRequest req,HttpServletResponse response) throws Exception {
		// -10 is kept unless CONNDETAILS carries a DBID; it is only read inside that branch.
		Long dbId = -10L;
        String connDetails = req.getRequiredParam("CONNDETAILS");
        JSONObject dataSource = new JSONObject(connDetails);
        List<String []> tbNames = new ArrayList<String []>();
        
        int serviceName = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(SERVICENAME));
		int dbtype = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(DATABASETYPE));
        // Every key here is read with get, so the client must send all of them, even those the
        // chosen service ignores; any missing key throws JSONException.
        String hostName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(HOSTNAME));
        // The port is read only when the type is not JDBCCONNECTION and stays 0 for JDBC
        // connections, which supply driverClass and jdbcUrl instead.
        int port = 0;
        if(dbtype != JDBCCONNECTION){
        	port = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(PORT));
        }
        String userName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(USERNAME));
        // The password arrives URL-encoded inside the JSON and is decoded before use.
        String password = ZDBReportAPIUtil.urlDecode((String)dataSource.get(CLOUDDBDATASOURCE_LABEL.get(PASSWORD)));
        String driverClass = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(DRIVERCLASS));
		String jdbcUrl = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(JDBCURLNAME));
        String sid = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(SID));
        String instanceName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(INSTANCENAME));
        String warehouseName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(WAREHOUSENAME));
        String s3OutputLocation = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(S3OUTPUTLOCATION));
        String projectId = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(PROJECTID));
        String cloudDBName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(CLOUDDATABASENAME));
        String refreshtoken = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(REFRESHTOKEN));
        Boolean useSSL = (Boolean) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(USESSL));
        
        JSONObject result = new JSONObject();
        
        boolean connExists = false;
        
        if(dataSource.has(CLOUDDBDATASOURCE_LABEL.get(DBID)) ) {
        	dbId = Long.parseLong(String.valueOf(dataSource.get(CLOUDDBDATASOURCE_LABEL.get(DBID))));
        	if(!dataSource.has(CLOUDDBDATASOURCE_LABEL.get(CONNECTIONID))){
        		// Compares the new details with the connections already stored for the database; a
        		// match stops with DATA_SOURCE_ALREADY_EXISTS before any table is fetched.
        		connExists = ZRCloudDBAPI.connectionAlreadyExists(dbId,dbtype,hostName,sid,instanceName,warehouseName,s3OutputLocation,projectId,port,driverClass,jdbcUrl,userName,cloudDBName);
        		if(connExists) {
        			throw new ZDBException(DATA_SOURCE_ALREADY_EXISTS);
        		}
        	}
        	else{
        		Long connId =Long.parseLong(String.valueOf(dataSource.get(CLOUDDBDATASOURCE_LABEL.get(CONNECTIONID))));
        		// An existing connection id must belong to dbId with the caller as database owner;
        		// its sync details are then written into result before the table list is added.
        		ZRCloudDBAPI.checkAndThrowValidConnIdWithDBIDAndDBOwner(connId, dbId, req);
        		ZRCloudDBAPI.fetchSyncDet(connId, result, req);
        	}
        }
        
        // On-premise builds skip the agent path and query the source directly, even for
        // LOCALDATABASE.
        if(serviceName == LOCALDATABASE && !ZDBUtil.IS_ONPREMISE_BUILD) {
        	if(dataSource.has(CLOUDDBDATASOURCE_LABEL.get(DBID))){
        		ZRAgentAPI.validateOrgUserToSendAgentTask(Long.parseLong(dataSource.getString("AGENTID")), Long.parseLong(dataSource.getString(CLOUDDBDATASOURCE_LABEL.get(DBID))), req);
        	}else{
        		ZRAgentAPI.validateAgentOwnerOrAnalyticsAdmin(Long.parseLong(dataSource.getString("AGENTID")), req);
        	}
        
        	String taskId = ZRAgentDBTaskAPI.sendCollectTablesAgentTask(dataSource,req);
        	result.put("AGENT_TASKID", taskId);
        	
        }else{
	        // Each entry is a table name followed by an optional schema, the shape
	        // writeTableNamesAndSchemaAsJson expects.
	        tbNames = ZRCloudDBAPI.getCloudDBTableNamesAsList(serviceName,dbtype,hostName,sid,instanceName,warehouseName, s3OutputLocation, refreshtoken, projectId,port,userName,password,cloudDBName,useSSL);
	      
	        // An empty list is an error: GOOGLEBIGQUERY reports that no dataset exists, and every
	        // other service reports that no table exists.
	        if(tbNames.size() < 1){
	        	if(serviceName == GOOGLEBIGQUERY){
	        		throw new com.adventnet.zoho.db.common.ZDBException(NO_DATASET_EXISTS_IN_DATA_SOURCE);
	        	}
	            throw new com.adventnet.zoho.db.common.ZDBException(NO_TABLE_EXISTS_IN_DATA_SOURCE);
	        }
	        JSONArray tblArr = writeTableNamesAndSchemaAsJson(tbNames);
	        result.put("tableList",tblArr);
        }
        
		ZDBReportClientAPIUtil.setJSONContentType(response,"TESTANDFETCHTABLES.txt");
        response.getWriter().write(result.toString());
	}
	
	/**
	 * Turns each name-and-schema array into an object, keeping list order. For example,
	 * {"orders","sales"} becomes {"TBL_NAME":"orders","SCH_NAME":"sales"}, while {"orders"} gives
	 * only TBL_NAME. Elements past index 1 are ignored, and an empty array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static JSONArray writeTableNamesAndSchemaAsJson(List<String[]> tbNameswithSch) throws JSONException{
		JSONArray tableswithSchema = new JSONArray();
		for(String[] tblwithsch : tbNameswithSch) {
			JSONObject tablewithSchema = new JSONObject();
			tablewithSchema.put("TBL_NAME", tblwithsch[0]);
			if(tblwithsch.length > 1){ 
				tablewithSchema.put("SCH_NAME", tblwithsch[1]);
			}
			tableswithSchema.put(tablewithSchema);
		}
		return tableswithSchema;
	}
	/**
	 * Sends the request to the local-file details handler when the connection and object form a
	 * local file import, otherwise to the cloud table listing.
	 */
	private static void fetchTablesForExistImpCheck(ZDBRequest req,HttpServletResponse response) throws Exception {
		Long objId =  req.getRequiredLongParam("OBJID");
		Long connId = req.getRequiredLongParam("CONNECTIONID");
		if(ZROnPremiseImportAPI.checkLocalFileImportWithOBJID(connId,objId,req)) {
			ZROnPremiseImport.fetchDetailsForLocalFile(req,response);
		}
		else {
			fetchTablesForExistImp(req,response);
		}
	}
	
	/**
	 * Builds the edit view for a table already imported from a connection: its stored import
	 * settings, the connection's display details and the current table list from the source. The
	 * connection must match the object before anything is read.
	 */
	private static void fetchTablesForExistImp(ZDBRequest req,HttpServletResponse response) throws Exception {
		Long objId =  req.getRequiredLongParam("OBJID");
		Long connId = req.getRequiredLongParam("CONNECTIONID");
		ZRCloudDBAPI.checkAndThrowValidConnIdWithOBJID(connId, objId, req);
		// importProps is a positional array. The slots read below are 29 fetch type, 30 table, 31
		// schema, 32 query, 12 error handling, 5 match columns, 4 import type and 17 the
		// add-new-column flag, so they must stay in step with getImportProps.
		Object[] importProps = ZDBImportUtil.getImportProps(objId);
		
		int datafetchtype = (int) importProps[29];
		String onPremiseTbName = null;
		String onPremiseSchema = null;
		String onPremiseCustomQuery = null;
		HashMap<String,String> agentStatusKeyMap = ZROnPremiseImportAPI.getAgentStatusMap();
		
		// Types 1 and 3 store a table name and any other type a custom query; the unused one stays
		// null, and JSONObject.put with a null value leaves that key out.
		if(datafetchtype == 1  || datafetchtype == 3 ){
			onPremiseTbName = (String) importProps[30];
		}
		else{
			onPremiseCustomQuery = (String) importProps[32];
		}
		onPremiseSchema = importProps[31] != null ? (String) importProps[31] : null;
		
		JSONObject result = new JSONObject();
		result.put("CONNECTIONID", String.valueOf(connId));
		result.put("OBJID", String.valueOf(objId));
		result.put("DATAFETCHTYPE", datafetchtype);
		result.put("TABLENAME", onPremiseTbName);
		result.put("SCHEMA", onPremiseSchema);
		result.put("CUSTOMQUERY", onPremiseCustomQuery);
		result.put("ONIMPERROR", (Integer) importProps[12]);
		result.put("MATCHCOLS", (String) importProps[5]);
		result.put("SCHEDULEIMPORTTYPE", (String) importProps[4]);
		result.put("CANADDNEWCOLUMN", (Boolean) importProps[17]);
		
		// connArr is positional too. Slot 2 is compared with service numbers, slot 3 with database
		// types, and slots 4, 9, 10 and 20 to 26 supply the fields sent below.
		Object[] connArr = ZRCloudDBAPI.getCloudDBDataSourceDetails(connId);
		String name = ZRCloudDBAPI.constructCloudServiceNameForUI(connArr);
		
		// When slot 2 is 6, the agent in slot 20 is looked up and shown by display name with its
		// status, translated for the request through the agent status key map; the service label
		// is fixed as Local Database.
		if((int) connArr[2] == 6){
			ZRAgent zrAgent = ZRAgentAPI.getAgentObj((Long) connArr[20]);
			result.put("AGENTNAME",zrAgent.getDisplayName() + " ( "+ I18NAPI.getValForRequest(req, agentStatusKeyMap.get(zrAgent.getDisplayStatus().toString()))+" ) ");
			result.put("cloudServiceName", "Local Database");
		}else{
			result.put("cloudServiceName", name);
		}
		
		result.put("DATABASETYPE", (Integer) connArr[3]);
		
		// Only the first matching branch adds fields. Service values 8, 10, 11 and 2 are tried
		// first, then database types 2 and 28, and otherwise the host is sent only when the type's
		// HOSTNAME_REQUIRED is TRUE.
		if((int) connArr[2] == 8 ){
			result.put("accname", (String) connArr[4]);
			result.put("warehouseName", (String) connArr[21]);
		}else if((int) connArr[2] == 10 ){
			result.put("awsregion", (String) connArr[4]);
			result.put("s3outputlocation", (String) connArr[22]);
		}else if((int) connArr[2] == 11 ){
			result.put("projectid", (String) connArr[23]);
		}else if ((int) connArr[2] == 2){
			result.put("servername", (String) connArr[4]);
		}
		else if((int)connArr[3] == 2){
			result.put("sid", (String) connArr[9]);
		}else if((int) connArr[3] == 28){
			result.put("driverClass", (String) connArr[25]);
			result.put("jdbcUrl", (String) connArr[26]);
		}else{
			if(DbTypeUtil.getDBTypeObj((int)connArr[3]).getString("HOSTNAME_REQUIRED").equals("TRUE")){
				result.put("endpoint", (String) connArr[4]);
			}
		}
		
		// The database name is added separately from the branch above, whenever the type's
		// DATABASENAME_REQUIRED is TRUE.
		if(DbTypeUtil.getDBTypeObj((int) connArr[3]).getString("DATABASENAME_REQUIRED").equals("TRUE")){
			result.put("dbname", (String) connArr[10]);
		}
		
		// This contacts the source, or waits on an agent, before the response is written, so its
		// latency adds to the request.
		JSONArray tblArr = getJsonArrOfTables(connId,connArr, req);
		result.put("tableList",tblArr);
		
		ZDBReportClientAPIUtil.setJSONContentType(response,"FETCHTABLESFOREXISTIMP.txt");
        response.getWriter().write(result.toString());
	}
	
	/**
	 * Lists tables for a stored connection and throws NO_TABLE_EXISTS_IN_DATA_SOURCE when there
	 * are none; unlike the request-based version it never raises the dataset error.
	 */
	private static List getTablesFromCloudDB(Long connId) throws Exception {
        List<String []> tbNames = new ArrayList<String []>();
        tbNames = ZRCloudDBAPI.getCloudDBTableNamesAsList(connId);
        if(tbNames.size() < 1)
            throw new com.adventnet.zoho.db.common.ZDBException(NO_TABLE_EXISTS_IN_DATA_SOURCE);
        
        return tbNames;
	}


	/**
	 * When connDet[2] is 6, sends a collect-tables task to the agent and blocks in
	 * waitForResponseFromAgent for its reply; otherwise it queries the stored connection directly.
	 * The agent's reply keys its table array by database name, taken from slot 9 when the database
	 * type is 2 and from slot 10 otherwise.
	 */
	private static JSONArray getJsonArrOfTables(Long connId, Object[] connDet,ZDBRequest req) throws Exception {
			
		// equals(6) compares against an Integer, so it matches only when the slot holds an
		// Integer, not a Long.
		if(connDet[2].equals(6))
		{
			JSONObject datasource = ZRAgentUtil.constructDataSourceJson(connDet);
			ZRAgentAPI.validateOrgUserToSendAgentTask(Long.parseLong(datasource.getString("AGENTID")), (Long) connDet[1], req);
			
			String taskId = ZRAgentDBTaskAPI.sendCollectTablesAgentTask(datasource, req);
			JSONObject res=  ZRAgentUtil.waitForResponseFromAgent(taskId, req);
			JSONArray jsonArray;
			
			// A null reply is reported as a disconnected agent, and a reply whose status is not
			// success passes its reason into the error.
			if(res!=null)
			{
				if("success".equals(res.getString("status")))
				{
					if(connDet[3].equals(2)) 
					{
						jsonArray = res.getJSONArray((String) connDet[9]);
						
					}
					else
					{
						jsonArray = res.getJSONArray((String) connDet[10]);
					}
				}
				else
				{
					throw new ZDBException(ZRAgentAPIErrorCodes.ERROR_FROM_DATABRIDGE,new String[]{(String)res.get("reason")},null);
				}
				
			}else
			{
				throw new ZDBException(ZRAgentAPIErrorCodes.AGENT_DISCONNECTED);
			}
			return jsonArray;
		}else
		{
			return writeTableNamesAndSchemaAsJson(getTablesFromCloudDB(connId));
		}
	}
	/**
	 * Returns a preview of sample rows for a table or query on the connection in CONNDETAILS. The
	 * sample data is written to a file, parsed by ImportDataController into a table script, and
	 * the script is returned as JSON with the file name.
	 */
	private static void showPreview(ZDBRequest req,HttpServletResponse response) throws Exception {
		String connDetails = req.getParameter("CONNDETAILS");
		JSONObject dataSource = new JSONObject(connDetails);
		List<String []> tbNames = new ArrayList<String[]>();
		
		int serviceName = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(SERVICENAME));
		int dbtype = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(DATABASETYPE));
		String hostName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(HOSTNAME));
		int port = 0;
		if(dbtype != JDBCCONNECTION){
			port = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(PORT));
		}
		String userName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(USERNAME));
		String password = ZDBReportAPIUtil.urlDecode((String)dataSource.get(CLOUDDBDATASOURCE_LABEL.get(PASSWORD)));
		String sid = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(SID));
		String instanceName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(INSTANCENAME));
		String warehouseName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(WAREHOUSENAME));
		String projectId = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(PROJECTID));
		String s3OutputLocation = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(S3OUTPUTLOCATION));
		String cloudDBName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(CLOUDDATABASENAME));
		Boolean useSSL = (Boolean) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(USESSL));
		String refreshtoken = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(REFRESHTOKEN));
		
		Integer querytype = req.getRequiredIntParam("QUERYTYPE");
		String[] tblNamewithSchema = ZRCloudDBAPI.getTableNameWithSchema(req);
		String query = null;
		
		// QUERYTYPE 1 builds a sample query from the table and schema in the request and 2 takes
		// CUSTOMQUERY; any other value leaves query null, which is passed on unchanged.
		if(querytype == 1){
			query = ZRCloudDBAPI.getSampleQuery(dbtype, tblNamewithSchema, cloudDBName);
		}
		else if(querytype == 2){
			query = req.getParameter("CUSTOMQUERY");
		}
		
		// First call for LOCALDATABASE: access is validated, a sample collection task is sent with
		// -1 as its first argument, and only the task id is returned; the client repeats the
		// request with AGENT_TASKID.
		if(serviceName == LOCALDATABASE && req.getParam("AGENT_TASKID") == null){
			if(dataSource.has(CLOUDDBDATASOURCE_LABEL.get(DBID))){
				ZRAgentAPI.validateOrgUserToSendAgentTask(Long.parseLong(dataSource.getString("AGENTID")), Long.parseLong(dataSource.getString(CLOUDDBDATASOURCE_LABEL.get(DBID))), req);
			}else{
				ZRAgentAPI.validateAgentOwnerOrAnalyticsAdmin(Long.parseLong(dataSource.getString("AGENTID")), req);
			}
			String taskId = ZRAgentDBTaskAPI.sendSampleDataCollectionTask(-1L,dataSource, ZRAgentDBTaskAPI.createDBModuleForSampleCollection((Integer)dataSource.get(CLOUDDBDATASOURCE_LABEL.get(DATABASETYPE)), (String)dataSource.get(CLOUDDBDATASOURCE_LABEL.get(CLOUDDATABASENAME)), req), req);
			JSONObject result = new JSONObject();
			result.put("AGENT_TASKID", taskId);
			response.getWriter().write(result.toString());
			return;
		}
		
		File fileObj = null;
        Long zuId = req.getZUID();

        // Second call: the agent's sample CSVs are mapped by name. A table is found under its name
        // and a custom query under QUERY_ plus the task id, so task 42 gives the key QUERY_42.
        if(serviceName == LOCALDATABASE){
        	String taskId = req.getParameter("AGENT_TASKID");
        	Map<String,String> getMapOfReportsTblAndCSV = ZRAgentUtil.generateSampleCSVFromRedis(taskId,req);
        	fileObj = new File (getMapOfReportsTblAndCSV.get(tblNamewithSchema[0] != null ? tblNamewithSchema[0] : "QUERY_" + taskId));
        }else{
			// Other services get a new file for the user that fetchSampleData fills; the false and
			// null arguments differ from getSampleDataForTbl, which passes true and a view name.
			fileObj = ZRCloudDBAPI.getFileObj(zuId);
			ZRCloudDBAPI.fetchSampleData(serviceName,dbtype,hostName,sid,instanceName,warehouseName,s3OutputLocation,refreshtoken,projectId,port,userName,password,cloudDBName,useSSL,query,fileObj,false, null, req);
        }
        
        String fileNamePart = fileObj.getName();
        
		// The file name, location and date format are set as request attributes before parseData,
		// which is handed the request rather than the file.
		req.setAttribute("FILENAME",fileNamePart);
		req.setAttribute("LOCATION","CLOUDDATABASE");
		req.setAttribute("ZOHO_DATE_FORMAT_CLOUDDB","dd/MM/yyyy HH:mm:ss");
		StringBuilder strBuf = new StringBuilder();	
		
		ImportDataController impDataCont = new ImportDataController();
		// The cast requires the concrete ZDBRequestHttpImpl. The last flag is true here but false
		// in the two existing-import previews, which also do not set ZOHO_DATE_FORMAT_CLOUDDB.
		impDataCont.parseData((ZDBRequestHttpImpl)req, strBuf, true, true);
		
		JSONObject preview = new JSONObject();
		preview.put("SAMPLETBLSCRIPT", strBuf.toString());
		preview.put("FILENAME", fileNamePart);
		ZDBReportClientAPIUtil.setJSONContentType(response,"SHOWPREVIEW.txt");
        response.getWriter().write(preview.toString());
	}
	
	/**
	 * Previews sample rows for an existing import using connection details sent in CONNDETAILS
	 * instead of a stored connection. The agent two-call flow and the file parsing follow
	 * showPreview.
	 */
	private static void showPreviewForExistImportNewConnection(ZDBRequest req,HttpServletResponse response) throws Exception {
		String connDetails = req.getParameter("CONNDETAILS");
		JSONObject dataSource = new JSONObject(connDetails);
		List<String []> tbNames = new ArrayList<String[]>();
		
		int serviceName = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(SERVICENAME));
		int dbtype = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(DATABASETYPE));
		String hostName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(HOSTNAME));
		int port = 0;
		if(dbtype != JDBCCONNECTION){
			port = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(PORT));
		}
		String userName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(USERNAME));
		String password = ZDBReportAPIUtil.urlDecode((String)dataSource.get(CLOUDDBDATASOURCE_LABEL.get(PASSWORD)));
		String sid = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(SID));
		String instanceName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(INSTANCENAME));
		String warehouseName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(WAREHOUSENAME));
		String projectId = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(PROJECTID));
		String s3OutputLocation = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(S3OUTPUTLOCATION));
		String cloudDBName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(CLOUDDATABASENAME));
		Boolean useSSL = (Boolean) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(USESSL));
		String refreshtoken = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(REFRESHTOKEN));
		
		String[] tblNameWithSchema = ZRCloudDBAPI.getTableNameWithSchema(req);
		String query = null;
		
		// The presence of a table name chooses between the generated sample query and CUSTOMQUERY,
		// instead of the QUERYTYPE parameter used by showPreview.
		if(tblNameWithSchema[0] != null){
			query = ZRCloudDBAPI.getSampleQuery(dbtype, tblNameWithSchema, cloudDBName);
		}
		else{
			query = req.getParameter("CUSTOMQUERY");
		}
		
		if(serviceName == LOCALDATABASE && req.getParam("AGENT_TASKID") == null){
			if(dataSource.has(CLOUDDBDATASOURCE_LABEL.get(DBID))){
				ZRAgentAPI.validateOrgUserToSendAgentTask(Long.parseLong(dataSource.getString("AGENTID")), Long.parseLong(dataSource.getString(CLOUDDBDATASOURCE_LABEL.get(DBID))), req);
			}else{
				ZRAgentAPI.validateAgentOwnerOrAnalyticsAdmin(Long.parseLong(dataSource.getString("AGENTID")), req);
			}
			String taskId = ZRAgentDBTaskAPI.sendSampleDataCollectionTask(-1L,dataSource, ZRAgentDBTaskAPI.createDBModuleForSampleCollection((Integer)dataSource.get(CLOUDDBDATASOURCE_LABEL.get(DATABASETYPE)), (String)dataSource.get(CLOUDDBDATASOURCE_LABEL.get(CLOUDDATABASENAME)), req), req);
			JSONObject result = new JSONObject();
			result.put("AGENT_TASKID", taskId);
			response.getWriter().write(result.toString());
			return;
		}
        
		File fileObj = null;
        Long zuId = req.getZUID();
        
        if(serviceName == LOCALDATABASE){
        	String taskId = req.getParameter("AGENT_TASKID");
        	// This uses the overload that takes only the request, while the fallback key for a
        	// query still uses the AGENT_TASKID parameter.
        	fileObj = new File(ZRAgentUtil.generateSampleCSVFromRedis(req).get(tblNameWithSchema[0] != null ? tblNameWithSchema[0] : "QUERY_" +taskId));
		}else{
			fileObj = ZRCloudDBAPI.getFileObj(zuId);
			ZRCloudDBAPI.fetchSampleData(serviceName,dbtype,hostName,sid,instanceName,warehouseName,s3OutputLocation,refreshtoken,projectId,port,userName,password,cloudDBName,useSSL,query,fileObj,false, null, req);
		}
        
        String fileNamePart = fileObj.getName();
        
		req.setAttribute("FILENAME",fileNamePart);
		req.setAttribute("LOCATION","CLOUDDATABASE");
		
		StringBuilder strBuf = new StringBuilder();	
		
		ImportDataController impDataCont = new ImportDataController();
		impDataCont.parseData((ZDBRequestHttpImpl)req, strBuf, true, false);
		
		JSONObject preview = new JSONObject();
		preview.put("SAMPLETBLSCRIPT", strBuf.toString());
		preview.put("FILENAME", fileNamePart);
		ZDBReportClientAPIUtil.setJSONContentType(response,"SHOWPREVIEWFOREXISTIMP.txt");
        response.getWriter().write(preview.toString());
	}
	
	/**
	 * Previews sample rows over a stored connection after checking that the connection belongs to
	 * the object. Slot 10 of the connection supplies the database name for the sample query, slot
	 * 2 decides the agent path, and slot 3 gives the database type for the agent module.
	 */
	private static void showPreviewForExistImport(ZDBRequest req,HttpServletResponse response) throws Exception {
		Long connId = req.getRequiredLongParam("CONNECTIONID");
		Long objId = req.getRequiredLongParam("OBJID");
		Long dbId = req.getRequiredLongParam("DBID");
		ZRCloudDBAPI.checkAndThrowValidConnIdWithOBJID(connId, objId, req);
			
		String[] tblNameWithSchema = ZRCloudDBAPI.getTableNameWithSchema(req);
		String query = null;
		
		int dbtype = ZRCloudDBAPI.getDBTypeFromConnId(connId);
		Object[] connDetails = ZRCloudDBAPI.getCloudDBDataSourceDetails(connId);
		
		if(tblNameWithSchema[0] != null){
			query = ZRCloudDBAPI.getSampleQuery(dbtype, tblNameWithSchema, (String)connDetails[10]);
		}
		else{
			query = req.getParameter("CUSTOMQUERY");
		}
		
		// Agent path: the first call returns only a task id, and access is validated against the
		// DBID request parameter.
		if(connDetails[2].equals(6) && req.getParam("AGENT_TASKID") == null)
		{
			JSONObject dataSource = ZRAgentUtil.constructDataSourceJson(connDetails);
			ZRAgentAPI.validateOrgUserToSendAgentTask(Long.parseLong(dataSource.getString("AGENTID")), dbId, req);
			
			String taskId = ZRAgentDBTaskAPI.sendSampleDataCollectionTask(-1L, dataSource,ZRAgentDBTaskAPI.createDBModuleForSampleCollection((int)connDetails[3] , (String)connDetails[10], req), req);
			JSONObject result = new JSONObject();
			result.put("AGENT_TASKID", taskId);
			response.getWriter().write(result.toString());
			return;
		}
        
		File fileObj = null;
        Long zuId = req.getZUID();
        
        if(connDetails[2].equals(6))
        {
        	String taskId = req.getParameter("AGENT_TASKID");
        	fileObj = new File(ZRAgentUtil.generateSampleCSVFromRedis(req).get(tblNameWithSchema[0] != null ? tblNameWithSchema[0] : "QUERY_" +taskId));
		}
		else
		{
			fileObj = ZRCloudDBAPI.getFileObj(zuId);
			// Stored connections use the connId overload, which looks up the connection fields
			// itself.
			ZRCloudDBAPI.fetchSampleData(connId,query,fileObj,false, null, req);
		}
        
        
        String fileNamePart = fileObj.getName();
        
		req.setAttribute("FILENAME",fileNamePart);
		req.setAttribute("LOCATION","CLOUDDATABASE");
		
		StringBuilder strBuf = new StringBuilder();	
		
		ImportDataController impDataCont = new ImportDataController();
		impDataCont.parseData((ZDBRequestHttpImpl)req, strBuf, true, false);
		
		JSONObject preview = new JSONObject();
		preview.put("SAMPLETBLSCRIPT", strBuf.toString());
		preview.put("FILENAME", fileNamePart);
		ZDBReportClientAPIUtil.setJSONContentType(response,"SHOWPREVIEWFOREXISTIMP.txt");
        response.getWriter().write(preview.toString());
	}
	
	/**
	 * Writes sample rows for one table of a stored connection into a new file for the caller and
	 * returns that file; the true flag and the view name are passed here, where the previews pass
	 * false and null.
	 */
	private static File getSampleDataForTbl(Long connId, String query, String viewName,ZDBRequest req) throws Exception {
		File fileObj = null;
		Long zuId = req.getZUID();
		fileObj = ZRCloudDBAPI.getFileObj(zuId);
		ZRCloudDBAPI.fetchSampleData(connId,query,fileObj,true,viewName, req);
		return fileObj;
	}
	
	/**
	 * Creates an empty reports table named by ZOHOREPORTSTBNAME from the named sample file and
	 * returns its object id. autoIdentify is false for single-table imports and true for each
	 * table of a multi-table import.
	 */
	public static Long createNewEmptyTableFromCSV(Long dbId,int onFormatError,String dateFormat,String fileName,JSONObject tabledetails, boolean autoIdentify, ZDBRequest req) throws Exception {
        String tableName = (String) tabledetails.get("ZOHOREPORTSTBNAME");
        return ZRCloudDBAPI.createEmptyTableWithCSV(dbId,tableName,fileName,dateFormat,onFormatError, autoIdentify, req);

    }
	
	/**
	 * Reads every connection field from CONNDETAILS, including driver class and JDBC URL, and
	 * stores a new data source under dbId with the current time and the caller's user id,
	 * returning the new connection id. As in getTablesFromCloudDB, every key must be present and
	 * the password is URL-decoded first.
	 */
	private static Long createNewCloudDBDataSource(Long dbId,JSONObject dataSource, ZDBRequest req) throws Exception {
		int serviceName = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(SERVICENAME));
		int dbtype = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(DATABASETYPE));
		String hostName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(HOSTNAME));
		int port = 0;
		if(dbtype != JDBCCONNECTION){
			port = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(PORT));
		}
		String userName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(USERNAME));
		String password = ZDBReportAPIUtil.urlDecode((String)dataSource.get(CLOUDDBDATASOURCE_LABEL.get(PASSWORD)));
		String sid = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(SID));
		String instanceName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(INSTANCENAME));
		String warehouseName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(WAREHOUSENAME));
		String s3OutputLocation = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(S3OUTPUTLOCATION));
		String projectId = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(PROJECTID));
		String cloudDBName = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(CLOUDDATABASENAME));
		Boolean useSSL = (Boolean) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(USESSL));
		String refreshtoken = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(REFRESHTOKEN));
		String driverClass = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(DRIVERCLASS));
		String JDBCUrl = (String) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(JDBCURLNAME));
		
		Long connId = ZRCloudDBAPI.createCloudDBDataSource(dbId, serviceName, dbtype, hostName, sid,instanceName,warehouseName,s3OutputLocation,refreshtoken,projectId,port,driverClass,JDBCUrl,userName,password,cloudDBName,useSSL,System.currentTimeMillis(),req.getZUID());
		return connId;
	}
	
	/**
	 * Saves import settings for a table in an existing import, after turning the comma-separated
	 * MATCHINGCOLS display names into column ids. Unlike updateCloudDBTblImpProps it takes no date
	 * format and no add-new-column flag.
	 */
	private static void updateCloudDBTblImpPropsForExistImport(Long connId,Long objid, int datafetchtype, JSONObject singleTblOrQuery,ZDBRequest req)  throws Exception {
		String schImpType = req.getParameter("SCHEDULEIMPORTTYPE");
		String matchingcolstr = req.getParameter("MATCHINGCOLS");
		ViewConfig vc = ZDBCacheAPI.getConfig(objid, req);
		
		// An empty or missing MATCHINGCOLS leaves the id list as the empty string.
		String matchingColsId = "";
		// Each name is looked up case-insensitively in the view's lower-case display name map and
		// replaced by slot 0 of its entry, so Id,Region becomes 11,14 when those entries hold 11
		// and 14; an unknown name throws IMPORT_MATCHING_COLUMN_NOT_PRESENT naming it.
		if(matchingcolstr != null && !matchingcolstr.equals(""))
		{
			String[] matchColsArr = matchingcolstr.split(",");
			HashMap<String, Object[]> dispNameMap = vc.allViewColLCaseDispNameMap;
			for(int i=0;i<matchColsArr.length;i++)
			{
				if(i > 0)
				{
					matchingColsId += ",";
				}
				Object[] col = dispNameMap.get((matchColsArr[i].toLowerCase()));
				if(col==null){
					throw new ZDBException(ZDBImportErrorCodes.IMPORT_MATCHING_COLUMN_NOT_PRESENT,new Object[]{matchColsArr[i]},null);
				}
				matchingColsId += col[0];
			}
		}
		
		int onFormatError = req.getIntParam("ZOHO_ON_FORMAT_ERROR",0);
		String tableName = null;
		String schema = null;
		String customquery = null;
		
		if(datafetchtype == 1 || datafetchtype == 3 ){
			tableName = (String) singleTblOrQuery.get("ONPREMISETBNAME");
		}
		else{
			customquery = (String) singleTblOrQuery.get("ONPREMISECUSTOMQUERY");
		}
		// The schema is optional: a missing ONPREMISESCHEMA throws JSONException, which is caught
		// so schema stays null.
		try{
			schema = (String) singleTblOrQuery.get("ONPREMISESCHEMA");
		}catch(JSONException e){
		}
		
		Object[] impProps = ZRCloudDBAPI.setImportPropsForCloudDBTblForExistImportProp(objid, schImpType, matchingColsId, onFormatError,connId,datafetchtype,tableName,schema,customquery);
		ZRCloudDBAPI.saveCloudDBTblImpProps(impProps);
	}
	
	/**
	 * Same column-id conversion and table-or-query choice as the existing-import variant, plus the
	 * fixed date format and the add-new-column flag, before the assembled property array is saved.
	 */
	private static void updateCloudDBTblImpProps(Long connId,Long objid,int datafetchtype,JSONObject singleTblOrQuery,ZDBRequest req) throws Exception{
		String schImpType = req.getParameter("SCHEDULEIMPORTTYPE");
		String matchingcolstr = req.getParameter("MATCHINGCOLS");
		ViewConfig vc = ZDBCacheAPI.getConfig(objid, req);
		
		String matchingColsId = "";
		if(matchingcolstr != null && !matchingcolstr.equals(""))
		{
			String[] matchColsArr = matchingcolstr.split(",");
			HashMap<String, Object[]> dispNameMap = vc.allViewColLCaseDispNameMap;
			for(int i=0;i<matchColsArr.length;i++)
			{
				if(i > 0)
				{
					matchingColsId += ",";
				}
				Object[] col = dispNameMap.get((matchColsArr[i].toLowerCase()));
				if(col==null){
					throw new ZDBException(ZDBImportErrorCodes.IMPORT_MATCHING_COLUMN_NOT_PRESENT,new Object[]{matchColsArr[i]},null);
				}
				matchingColsId += col[0];
			}
		}
		
		// CANADDNEWCOLUMN is required; a missing value aborts before anything is saved.
		boolean canAddNewCol = req.getRequiredBooleanParam("CANADDNEWCOLUMN");
		String dateFormat = "dd/MM/yyyy HH:mm:ss";
		int onFormatError = req.getIntParam("ZOHO_ON_FORMAT_ERROR",0);
		String tableName = null;
		String schema = null;
		String customquery = null;
		
		// Types 1 and 3 read ONPREMISETBNAME and others ONPREMISECUSTOMQUERY; get throws when the
		// expected key is absent.
		if(datafetchtype == 1 || datafetchtype == 3 ){
			tableName = (String) singleTblOrQuery.get("ONPREMISETBNAME");
		}
		else{
			customquery = (String) singleTblOrQuery.get("ONPREMISECUSTOMQUERY");
		}
		try{
			schema = (String) singleTblOrQuery.get("ONPREMISESCHEMA");
		}catch(JSONException e){
		}
		
		Object[] impProps = ZRCloudDBAPI.setImportPropsForCloudDBTbl(objid, schImpType, matchingColsId, dateFormat, onFormatError,canAddNewCol,connId,datafetchtype,tableName,schema,customquery);
		ZRCloudDBAPI.saveCloudDBTblImpProps(impProps);
	}
	
	
	/**
	 * Lists a database's data sources as JSON, either the local-database ones or the cloud ones
	 * depending on LOCALDB, which defaults to false. Each entry holds the connection details plus
	 * CONNECTIONNAME. When the list lookup returns null, nothing is written to the response.
	 */
	public static void fetchExistingConnections(ZDBRequest req,HttpServletResponse response) throws Exception {
		Long dbId = req.getRequiredLongParam("DBID");
		Boolean isLocalDB = req.getBooleanParam("LOCALDB", false);
		if(dbId == null) {
			return;
		}
		
		List connIdList = null;
		if(isLocalDB)
		{
			connIdList = ZRCloudDBAPI.getLocalDBDatasourcesList(dbId);
		}else
		{
			connIdList = ZRCloudDBAPI.getCloudDBDatasourcesList(dbId);
		}
		
		JSONArray existingConnections = new JSONArray();
		
		if(connIdList != null){
			for(int i=0;i<connIdList.size();i++) {
				Object[] connDet = ZRCloudDBAPI.getCloudDBDataSourceDetails((Long)connIdList.get(i));
		        JSONObject connParams = ZRCloudDBAPI.getConnDetAsJson(connDet, req);
		        connParams.put("CONNECTIONNAME",ZRCloudDBAPI.getCloudSourceName((Long)connIdList.get(i)));
		        existingConnections.put(connParams);
			}
			
			JSONObject result = new JSONObject();
			result.put("existingConnections",existingConnections);
			
			ZDBReportClientAPIUtil.setJSONContentType(response,"FETCHEXISTINGCONNECTIONS.txt");
	        response.getWriter().write(result.toString());
		}
	}
	
	/**
	 * Passes each ZOHOREPORTSTBNAME in the array to checkObjectNameExists in order, so an
	 * exception raised for one name stops the loop there.
	 */
	public static void validateReportsTableNames(Long dbId,JSONArray tblName) throws Exception {
		for(int i=0;i<tblName.length();i++) {
			ZDBMetaDataUtil.checkObjectNameExists(tblName.getJSONObject(i).getString("ZOHOREPORTSTBNAME"), dbId);
		}
	}
	
	/**
	 * Creates new reports tables from a data source. It resolves or creates the database and
	 * connection, builds each table from sample data, and saves import properties and sync rows.
	 * It then sets the batch import and sync schedules and replies with the database id and name.
	 * Returns dbId, which executeInTxn does not use.
	 */
	private static Long newImportCreateCloudDBTbl(ZDBRequest req,HttpServletResponse response) throws Exception {
		Long objId = null;
		Long dbId = -10L;
		Long connId = -10L;
		JSONObject params = new JSONObject();
		
		JSONObject tabledetails = new JSONObject(req.getParameter("TABLEDETAILS"));
		String connDetails = req.getParameter("CONNDETAILS");
		JSONObject dataSource = new JSONObject(connDetails);
		int serviceName = (Integer) dataSource.get(CLOUDDBDATASOURCE_LABEL.get(SERVICENAME));
		int datafetchtype = (Integer) tabledetails.get("DATAFETCHTYPE");
		String schedulerName = req.getParameter("SCHEDULERNAME");
		
		if(dataSource.has(CLOUDDBDATASOURCE_LABEL.get(DBID))) {
			dbId = Long.parseLong(String.valueOf(dataSource.get(CLOUDDBDATASOURCE_LABEL.get(DBID))));
		}
		
		// Agent first phase for multi-table imports; it returns the task id before any schedule
		// check or creation, and the returned dbId may still be -10.
		if(serviceName == LOCALDATABASE && datafetchtype == 3 && req.getParam("AGENT_TASKID") == null){
			if(dataSource.has(CLOUDDBDATASOURCE_LABEL.get(DBID))){
				ZRAgentAPI.validateOrgUserToSendAgentTask(Long.parseLong(dataSource.getString("AGENTID")), Long.parseLong(dataSource.getString(CLOUDDBDATASOURCE_LABEL.get(DBID))), req);
			}else{
				ZRAgentAPI.validateAgentOwnerOrAnalyticsAdmin(Long.parseLong(dataSource.getString("AGENTID")), req);
			}
			String taskId = ZRAgentDBTaskAPI.sendSampleCSVTaskForMultipleTables(dataSource, tabledetails, req);
			JSONObject res = new JSONObject();
			res.put("AGENT_TASKID", taskId);
			response.getWriter().write(res.toString());
			return dbId;
		}
		
		if(dataSource.has(CLOUDDBDATASOURCE_LABEL.get(CONNECTIONID))) {
			connId = Long.parseLong(String.valueOf(dataSource.get(CLOUDDBDATASOURCE_LABEL.get(CONNECTIONID))));
		}
		
		// The schedule check runs while dbId may still be -10, before this method creates any
		// database or connection.
		ZDBImportUtil.isScheduleAllowedForImport(schedulerName,dbId, req);
		
		String desc = null;
		String dbName = (String) tabledetails.get("DBNAME");
		
		if(dbId == -10L) {
			desc = (String) tabledetails.get("DESCRIPTION");
			dbId =  ZDBImportAPI.createDB(dbName, desc, req);
		}
		
		if(connId == -10L) {
			connId = createNewCloudDBDataSource(dbId, dataSource, req);
			params.put("ISNEWCONNECTION",true);
			ZRCloudDBAPI.createSyncNowUpdateSchedule(connId,req);
		}
		
		String[] matchColsArr = null;
		String matchingcolstr = null;
		String tableConfig = null;
		List objIdArr = new ArrayList();
		int onImpErr = req.getIntParam("ZOHO_ON_FORMAT_ERROR",0);
		String dateFormat = "dd/MM/yyyy HH:mm:ss";
		String fileName = null;
			
		// Types 1 and 2 build one table from the previewed FILENAME; type 3 fetches a fresh sample
		// for every table in MULTIPLETABLE.
		if(datafetchtype == 1 || datafetchtype == 2){
			matchingcolstr = req.getParameter("MATCHINGCOLS");
			fileName = req.getRequiredParam("FILENAME");
			tableConfig = req.getParam("TABLECONFIG");
			if(tableConfig != null){
				params.put("TABLECONFIG", tableConfig);
			}
			
			JSONObject singleTblOrQuery = (JSONObject) tabledetails.get("SINGLETABLEORQUERY");
	
			// After the block above, connId holds the created id when none was sent; an existing
			// id is first checked against dbId before the table is created from the sample file.
			if(connId != -10L){
				ZRCloudDBAPI.checkAndThrowValidConnIdWithDBID(connId, dbId, req);
				objId = createNewEmptyTableFromCSV(dbId,onImpErr,dateFormat,fileName,singleTblOrQuery, false, req);
			}
			
			if(objId != null) {
				updateCloudDBTblImpProps(connId,objId,datafetchtype,singleTblOrQuery,req);
				ZRCloudDBAPI.updateSyncDetailsTable(connId,objId,0,null);
			}
			if(matchingcolstr != null && !matchingcolstr.equals(""))
			{
				matchColsArr = matchingcolstr.split(",");
			}
			
			// objId may be null if no table was created, and it is still placed at index 0.
			objIdArr.add(0,objId);
			// New imports pass TRUNCATEADD as the import type whatever SCHEDULEIMPORTTYPE says.
			ZRCloudDBAPI.setBatchImpParams(dbId, connId, objIdArr, tabledetails, onImpErr, "TRUNCATEADD", false,
											matchingcolstr,dateFormat,datafetchtype,params);
			String joinDetailsAsXML = req.getParam("JOINSLIST");
			if(joinDetailsAsXML!=null){
				ZRCloudDBAPI.addLookup(objId,dbId,req, response);
			}
		}else if(datafetchtype == 3){
			
			// Set only for LOCALDATABASE; maps each reports table name to the sample CSV path
			// produced by the agent task.
			Map<String,String> csvAndReportsTbls = null ;
			
			if(serviceName == LOCALDATABASE)
			{
				csvAndReportsTbls = ZRAgentUtil.generateSampleCSVFromRedis(req);
			}
			
			JSONArray multipleTbl = new JSONArray();
			ArrayList<String> cloudTbl = new ArrayList<String>();
			multipleTbl = (JSONArray) tabledetails.get("MULTIPLETABLE");
			if(multipleTbl.length() > Integer.parseInt(ZDBGlobalSettings.get("clouddb.mulitipletable.max.tablecount", "100"))){
				throw new ZDBException(CLOUDDB_MULTIPLETABLE_MAX_TABLECOUNT,new Object[]{ZDBGlobalSettings.get("clouddb.mulitipletable.max.tablecount", "100")},null);
			}
			JSONObject singleTbl = new JSONObject(); 
			fileName = null;
			// The database type is read from the stored connection, so this must follow the point
			// where connId is resolved or created.
			int dbtype = ZRCloudDBAPI.getDBTypeFromConnId(connId);
			
			for(int i=0;i<multipleTbl.length();i++){
				singleTbl = multipleTbl.getJSONObject(i);
				// Source table names are collected for fetchLookup after the loop.
				cloudTbl.add(singleTbl.getString("ONPREMISETBNAME"));
				File fileObj = null;
				
				// Without agent CSVs, each table needs its own sample query and file, fetched by
				// getSampleDataForTbl under the table's ZOHOREPORTSTBNAME.
				if(serviceName == LOCALDATABASE && csvAndReportsTbls !=null)
				{
					// get returns null for a table absent from the map, and new File(null) throws
					// NullPointerException.
					fileObj = new File(csvAndReportsTbls.get(singleTbl.getString("ZOHOREPORTSTBNAME")));
				}else{
					fileObj = getSampleDataForTbl(connId,ZRCloudDBAPI.getSampleQuery(dbtype, ZRCloudDBAPI.getTableNameWithSchema(singleTbl), (String)dataSource.get(CLOUDDBDATASOURCE_LABEL.get(CLOUDDATABASENAME))), singleTbl.getString("ZOHOREPORTSTBNAME"),req);
				}
				
				fileName = fileObj.getName();
				
				objId = createNewEmptyTableFromCSV(dbId,onImpErr,dateFormat,fileName,singleTbl, true, req);
				// objIdArr keeps the same order as MULTIPLETABLE, so index i in both refers to the
				// same table.
				objIdArr.add(i,objId);
				if(objId != null) {
					updateCloudDBTblImpProps(connId,objId,datafetchtype,singleTbl,req);
					ZRCloudDBAPI.updateSyncDetailsTable(connId,objId,0,null);
				}
			}
			
			ZRCloudDBAPI.setBatchImpParams(dbId, connId, objIdArr, tabledetails, onImpErr, "TRUNCATEADD", false,
														matchingcolstr,dateFormat,datafetchtype,params);
			
			// Lookups between the source tables are fetched only for stored connections, not for
			// LOCALDATABASE.
			if(serviceName != LOCALDATABASE){
				ZRCloudDBAPI.fetchLookup(connId, dbId, cloudTbl);		
			}
			
		}
		
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
		
		if(serviceName == LOCALDATABASE){
			Long agentId = Long.parseLong(dataSource.getString("AGENTID"));
			ZRAgentUtil.setAgentIdAndConnectionId(connId, agentId);
		}
		
		ZRCloudDBAPI.createBatchSchedule(params,zuId, serviceName);
		
		// Same scheduling rule as for existing tables: none clears the schedule, and any other
		// name sets it with SCHEDULETIMEZONE and a warning mail count defaulting to 1.
		if(!schedulerName.equals("none"))
		{
			String timeZone = req.getParameter("SCHEDULETIMEZONE");
			ZRCloudDBAPI.updateCloudDBSyncSchedule(connId, schedulerName, timeZone, zuId, serviceName);
			int schFailWarnMailCnt = req.getIntParam("ZDBSCHFAILWARNCOUNT", 1);
			ZRCloudDBAPI.updateSchFailWarnMailCnt(connId, schFailWarnMailCnt);
		}
		else
		{
			ZRCloudDBAPI.updateCloudDBSyncSchedule(connId, schedulerName, null, null, serviceName);
		}
		
		JSONObject res = new JSONObject();
		res.put("DBID",String.valueOf(dbId));
		// NAME holds the database name here, whereas the existing-table flow returns the table
		// name.
		res.put("NAME",dbName);
		res.put("EMAILID",req.getEmailId());
		res.put("CLOUDSOURCENAME",ZRCloudDBAPI.getCloudSourceName(connId));
		
		ZDBReportClientAPIUtil.setJSONContentType(response,"CREATEDATASRCANDTBL.txt");
		response.getWriter().write(res.toString());
		return dbId;
	}
	
	/**
	 * Re-imports into an existing table over its existing connection. It checks the pair, resets
	 * the table's sync row, builds the batch import parameters and schedule, then saves import
	 * settings. Unlike the create flows it makes no database, connection or table and sets no sync
	 * schedule.
	 */
	private static void existImportCreateCloudDBTbl(ZDBRequest req,HttpServletResponse response) throws Exception {
		Long objId =  req.getOptionalLongParam("OBJID");
		Long connId = req.getOptionalLongParam("CONNECTIONID");
		ZRCloudDBAPI.checkAndThrowValidConnIdWithOBJID(connId, objId, req);
		Long dbId = req.getOptionalLongParam("DBID");
		String viewName = req.getParameter("EXISTTBLNAME");
		JSONObject tabledetails = new JSONObject(req.getParameter("TABLEDETAILS"));
		
		int onImpErr = req.getOptionalIntParam("ZOHO_ON_FORMAT_ERROR");
		
		String schImpType = req.getParameter("SCHEDULEIMPORTTYPE");
		String matchingcolstr = req.getParameter("MATCHINGCOLS");
		String tableConfig = req.getParameter("TABLECONFIG");
		String dateFormat = "dd/MM/yyyy HH:mm:ss";
	
		int datafetchtype = (int) tabledetails.get("DATAFETCHTYPE");
		JSONObject params = new JSONObject();
			
		// This overload takes only the object id and 0, unlike the connection-and-object form used
		// by the create flows.
		ZRCloudDBAPI.updateSyncDetailsTable(objId,0);
		// This overload returns the params object, whereas the create flows pass their params in
		// as the last argument.
		params = ZRCloudDBAPI.setBatchImpParams(connId, dbId, objId, tabledetails, onImpErr, schImpType, dateFormat, tableConfig, datafetchtype, matchingcolstr, req);
		Long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
		// The service number comes from the stored connection because this request carries no
		// CONNDETAILS.
		int serviceName = ZRCloudDBAPI.getCloudServiceName(connId);
		ZRCloudDBAPI.createBatchSchedule(params,zuId, serviceName);
		updateCloudDBTblImpPropsForExistImport(connId,objId,datafetchtype,(JSONObject)tabledetails.get("SINGLETABLEORQUERY"),req);
		
		JSONObject res = new JSONObject();
		res.put("DBID",String.valueOf(dbId));
		res.put("OBJID", String.valueOf(objId));
		res.put("NAME",viewName);
		res.put("EMAILID",req.getEmailId());
		res.put("CLOUDSOURCENAME",ZRCloudDBAPI.getCloudSourceName(connId));
		
		ZDBReportClientAPIUtil.setJSONContentType(response,"EXISTIMPORTCLOUDDB.txt");
		response.getWriter().write(res.toString());
	}
	
	/**
	 * Returns a stored connection's details as JSON for the edit form, once the connection is
	 * confirmed to belong to the database.
	 */
	private static void fetchDetForEditConn(ZDBRequest req,HttpServletResponse response) throws Exception {
		Long connId = req.getRequiredLongParam("CONNECTIONID");
		Long dbId = req.getRequiredLongParam("DBID");
		ZRCloudDBAPI.checkAndThrowValidConnIdWithDBID(connId, dbId, req);
		
		Object[] connection = ZRCloudDBAPI.getCloudDBDataSourceDetails(connId);
		
		JSONObject conn = ZRCloudDBAPI.getConnDetAsJson(connection, req);
		
		ZDBReportClientAPIUtil.setJSONContentType(response,"EDITCONNECTION.txt");
        response.getWriter().write(conn.toString());
	}
	
	/**
	 * Request entry for editing a connection: parses CONNDETAILS through getJSONConfiguration and
	 * writes the overload's JSON result as the response body.
	 */
	public static void saveEditConn(ZDBRequest req,HttpServletResponse response) throws Exception {
		String connDetails = req.getParameter("CONNDETAILS");
		JSONObject dataSource = ZRAPICommonUtil.getJSONConfiguration(connDetails, true);
		String resp = saveEditConn(req, response, req.getRequiredLongParam("DBID"), null, req.getRequiredLongParam("CONNECTIONID"), dataSource).toString();
		response.getWriter().write(resp);
	}
	
	/**
	 * Updates a stored connection after checking that it belongs to dbId and that the caller owns
	 * the database. Service, database type and port are required integers; the other fields
	 * default to empty strings or false, so an absent field is passed on as empty rather than
	 * failing. When editCloudDBDataSource reports a change, the reply adds display names and, for
	 * LOCALDATABASE with an agent id, the agent's name and status.
	 */
	public static JSONObject saveEditConn(ZDBRequest req,HttpServletResponse response, Long dbId, Long objid, Long connId, JSONObject dataSource) throws Exception {
		ZRCloudDBAPI.checkAndThrowValidConnIdWithDBIDAndDBOwner(connId, dbId, req);
		
		int serviceName = ZRAPICommonUtil.getRequiredIntValue(dataSource, CLOUDDBDATASOURCE_LABEL.get(SERVICENAME));
		int dbtype = ZRAPICommonUtil.getRequiredIntValue(dataSource, CLOUDDBDATASOURCE_LABEL.get(DATABASETYPE));
		// Port is required here even for JDBC connections, unlike the create path, which skips it
		// for JDBCCONNECTION.
		int port = ZRAPICommonUtil.getRequiredIntValue(dataSource, CLOUDDBDATASOURCE_LABEL.get(PORT));
		Long agentId = ZRAPICommonUtil.getOptionalLongValue(dataSource, CLOUDDBDATASOURCE_LABEL.get(AGENT_ID), null);
		String hostName = dataSource.optString(CLOUDDBDATASOURCE_LABEL.get(HOSTNAME), "");
		String userName = dataSource.optString(CLOUDDBDATASOURCE_LABEL.get(USERNAME), "");
		String password = ZDBReportAPIUtil.urlDecode(dataSource.optString(CLOUDDBDATASOURCE_LABEL.get(PASSWORD), ""));
		String sid = dataSource.optString(CLOUDDBDATASOURCE_LABEL.get(SID), "");
		String instanceName = dataSource.optString(CLOUDDBDATASOURCE_LABEL.get(INSTANCENAME), "");
		String warehouseName = dataSource.optString(CLOUDDBDATASOURCE_LABEL.get(WAREHOUSENAME), "");
		String s3OutputLocation = dataSource.optString(CLOUDDBDATASOURCE_LABEL.get(S3OUTPUTLOCATION), "");
		String projectId = dataSource.optString(CLOUDDBDATASOURCE_LABEL.get(PROJECTID), "");
		String cloudDBName = dataSource.optString(CLOUDDBDATASOURCE_LABEL.get(CLOUDDATABASENAME), "");
		Boolean useSSL = dataSource.optBoolean(CLOUDDBDATASOURCE_LABEL.get(USESSL), false);
		String refreshtoken = dataSource.optString(CLOUDDBDATASOURCE_LABEL.get(REFRESHTOKEN), "");
		
		String driverClass = dataSource.optString(CLOUDDBDATASOURCE_LABEL.get(DRIVERCLASS), "");
		String jdbcUrl = dataSource.optString(CLOUDDBDATASOURCE_LABEL.get(JDBCURLNAME), "");
		
		Boolean connChanged = ZRCloudDBAPI.editCloudDBDataSource(connId, dbId, serviceName, dbtype, hostName, sid, instanceName, warehouseName, s3OutputLocation, refreshtoken, projectId, port,driverClass,jdbcUrl,userName, password, cloudDBName, useSSL, req.getZUID(), agentId);
		
		JSONObject conn = new JSONObject();
		conn.put("connchanged", connChanged);
		if(connChanged) {
			Object[] connArr = ZRCloudDBAPI.getCloudDBDataSourceDetails(connId);
			String name = ZRCloudDBAPI.constructCloudServiceNameForUI(connArr);
			conn.put("connname", name);
			conn.put("storedconnname", ZRCloudDBAPI.constructDBNameForUI(connArr));
			
			if(serviceName == LOCALDATABASE && agentId != null){
				ZRAgent agent = ZRAgentAPI.getAgentObj(agentId);
				String agentName = agent.getDisplayName();
				conn.put("agentname", agentName);
				conn.put("agentStatus", agent.getDisplayStatus());
			}
			
		}
		// Only the content type is set here; the caller writes the returned object.
		ZDBReportClientAPIUtil.setJSONContentType(response,"SAVEEDIT.txt");
        return conn;
	}
	
	/**
	 * Returns sync details for a connection the caller owns, plus ISLOCALDB telling whether it is
	 * an agent import connection; CONNECTIONID is echoed as a string.
	 */
	private static void fetchSyncDet(ZDBRequest req,HttpServletResponse response) throws Exception {
		Long connId = req.getRequiredLongParam("CONNECTIONID");
		JSONObject syncDet = new JSONObject();
		syncDet.put("CONNECTIONID", connId.toString());
		Long dbId = req.getRequiredLongParam("DBID");
		ZRCloudDBAPI.checkAndThrowValidConnIdWithDBIDAndDBOwner(connId, dbId, req);
		ZRCloudDBAPI.fetchSyncDet(connId,syncDet, req);
		syncDet.put("ISLOCALDB", ZRCloudDBAPI.isAgentImportConnId(connId));
		ZDBReportClientAPIUtil.setJSONContentType(response,"FETCHSYNCDET.txt");
		response.getWriter().write(syncDet.toString());
	}
	
	/**
	 * Saves or clears the sync schedule of a connection the caller owns, then replies with the
	 * next run time, the schedule description, the time zone and ISLOCALDB.
	 */
	private static void saveSync(ZDBRequest req,HttpServletResponse response) throws Exception {
		Long connId = req.getRequiredLongParam("CONNECTIONID");
		Long dbId = req.getRequiredLongParam("DBID");
		ZRCloudDBAPI.checkAndThrowValidConnIdWithDBIDAndDBOwner(connId, dbId, req);
		String schedulerName = req.getParameter("SCHEDULERNAME");
		// The user's own time zone, found through their e-mail id, is the fallback when no
		// SCHEDULETIMEZONE is sent and the value reported when scheduling is turned off.
		String usertimeZone = ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(req.getZUID(), req, true));
		String timeZone = null;
		if(!schedulerName.equals("none"))
		{
			// Scheduling must be allowed for the user id resolved from dbId, with the
			// owner-and-not-admin flag passed to the payment check.
			long zuId = ZDBZIDUtil.getZUIDFromDBId(dbId,req);
			boolean isDBOwner = ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId,req);
			ZDBPaymentAPI.isScheduledImportAllowed(true,req, zuId,isDBOwner);
			timeZone = req.getParameter("SCHEDULETIMEZONE");
			if(timeZone == null)
			{
				timeZone = usertimeZone;
			}
			ZRCloudDBAPI.updateCloudDBSyncSchedule(connId, schedulerName, timeZone, req.getZUID());
			int schFailWarnMailCnt = req.getIntParam("ZDBSCHFAILWARNCOUNT", 1);
			ZRCloudDBAPI.updateSchFailWarnMailCnt(connId, schFailWarnMailCnt);
		}
		else
		{
			timeZone = usertimeZone;
			ZRCloudDBAPI.updateCloudDBSyncSchedule(connId, schedulerName, null, null);
		}
		// The raw parameter, which may be null, is stored as a request attribute before
		// getNextScheduleTime, which receives the request.
		req.setAttribute("SCHEDULETIMEZONE",req.getParameter("SCHEDULETIMEZONE"));
		
		String nextSchTime = ZDBSchedulerUtil.getNextScheduleTime("CLOUDDB_IMP_SCHEDULE_DETAILS", connId.toString(), req);
		JSONObject conn = new JSONObject();
		// The scheduler's Not Applicable text is shown as a dash.
		if(nextSchTime.equals("Not Applicable")){
			nextSchTime = "-";
		}
		conn.put("nextschtime", nextSchTime);
		// TimeZone.getTimeZone returns GMT for an unknown id, so an invalid zone is displayed as
		// GMT rather than failing.
		TimeZone sch_tz = TimeZone.getTimeZone(timeZone);
		String displayTimeZone = sch_tz.getDisplayName(false, TimeZone.SHORT);
		Object[] schdet;
		// The default label is the localized not-scheduled text, replaced only when a schedule
		// type is found for the connection.
		String schType = I18NAPI.getValForRequest(req, "zrpt.common.pricing.backup.js.not_sch");
		if((schdet = ZDBImportSchedule.getScheduleType(connId,"CLOUDDB_IMP_SCHEDULE_DETAILS")) != null)
		{
			schType = ZDBImportSchedule.getSchedulerName(schdet, req, displayTimeZone);
		}
		conn.put("schtype", schType);
		conn.put("timezone", timeZone);
		conn.put("ISLOCALDB", ZRCloudDBAPI.isAgentImportConnId(connId));
		ZDBReportClientAPIUtil.setJSONContentType(response,"SAVESYNC.txt");
		response.getWriter().write(conn.toString());
	}
	
	/**
	 * Reads a table's stored import properties and returns what the settings dialog needs. That
	 * covers the source kind for multi-sheet, MSACCESS or STATISTICAL imports, the match columns,
	 * import type and add-new-column flag, agent and local-file details, and the column and
	 * permission grid. Slot 27 holds the connection id, which may be null.
	 */
	private static void fetchTblImpSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		Long objId = req.getRequiredLongParam("OBJID");
		Object[] importProps = ZDBImportUtil.getImportProps(objId);
		Long connId = (Long) importProps[27];
		Boolean isLocalFileImport = connId != null ? ZROnPremiseImportAPI.isLocalFileConnId(connId) : false;
		
		JSONObject result = new JSONObject();
		
		// A non-null slot 33 sets FROMSOURCE to MULTISHEET; any error while reading the sheet list
		// is logged and the response is still sent without SHEETLIST.
		if(importProps[33] != null)
		{
			try {
				result.put("FROMSOURCE", "MULTISHEET");
				String sheetList = ZDBImportSchedule.getSheetList(importProps, req);
				if(sheetList != null){
					
					LOGGER.log(Level.INFO,"SheetList for the objid ::: " +objId +" ::: " +sheetList);
					result.put("SHEETLIST", sheetList);
					result.put("SELECTEDSHEET", importProps[15]);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception in fetching sheet list for the objid :: " +objId ,e);
			}

		}
		else if(importProps[1].equals("MSACCESS"))
		{
			result.put("FROMSOURCE", "MSACCESS");
		}
		else if(importProps[1].equals("STATISTICAL"))
		{
			result.put("FROMSOURCE", "STATISTICAL");
		}
		result.put("MATCHCOLS", (String) importProps[5]);
		result.put("SCHEDULEIMPORTTYPE", (String) importProps[4]);
		result.put("CANADDNEWCOLUMN", (Boolean) importProps[17]);
		result.put("ISAGENTIMPORT", connId != null ? ZRCloudDBAPI.isAgentImportConnId(connId) : false);
		// Local-file imports also return the file path from slot 3 and the batch size from slot
		// 38.
		if(isLocalFileImport)
		{
			result.put("ISLOCALFILE", isLocalFileImport);
			result.put("FILEPATH", (String) importProps[3]);
			result.put("BATCHSIZE", (Integer) importProps[38]);
		}
		
		JSONObject grid = ZRCloudDBAPI.getColumnAndPermissionDetails(objId,request);
		
		result.put("GRIDOBJ", grid);
		
		ZDBReportClientAPIUtil.setJSONContentType(response,"SHOWMODEDIT.txt");
		response.getWriter().write(result.toString());
	}
	
	
	
	/**
	 * Applies edits to a table's stored import properties in place and saves the whole array.
	 * Match columns, file path, batch size and sheet keep their stored values when not sent. The
	 * import type is overwritten even when absent, and CANADDNEWCOLUMN is required.
	 */
	private static void saveImportSettings(ZDBRequest req) throws Exception {
		Long objId = req.getRequiredLongParam("OBJID");
		
		String schImpType = req.getParameter("SCHEDULEIMPORTTYPE");
		String matchingcolstr = req.getParameter("MATCHINGCOLS");
		String sheetNo = req.getParameter("SELECTEDSHEET");
		String sheetName = req.getParameter("SELECTEDSHEETNAME");
		String filepath = req.getParameter("FILEPATH");
		Long batchsize = req.getLongParam("BATCHSIZE", null);
		
		Object[] importProps = ZDBImportUtil.getImportProps(objId);
		
		// The request cache for the object is cleared first, so the following getConfig call does
		// not return a copy cached earlier in this request.
		ZDBCacheAPI.clearFromRequestCache(objId, req);
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		
		String matchingColsId = "";
		if(matchingcolstr != null && !matchingcolstr.equals(""))
		{
			String[] matchColsArr = matchingcolstr.split(",");
			HashMap<String, Object[]> dispNameMap = vc.allViewColLCaseDispNameMap;
			for(int i=0;i<matchColsArr.length;i++)
			{
				if(i > 0)
				{
					matchingColsId += ",";
				}
				Object[] col = dispNameMap.get((matchColsArr[i].toLowerCase()));
				if(col==null){
					throw new ZDBException(ZDBImportErrorCodes.IMPORT_MATCHING_COLUMN_NOT_PRESENT,new Object[]{matchColsArr[i]},null);
				}
				matchingColsId += col[0];
			}
			// Match columns are replaced only when some were sent; an empty value keeps the stored
			// ids.
			importProps[5]=matchingColsId;
		}
		
		if(filepath != null && !filepath.equals(""))
		{
			importProps[3]=filepath;
		}
		
		if(batchsize != null && !batchsize.equals(""))
		{
			importProps[38]=batchsize.intValue();
		}
		
		boolean canAddNewCol = req.getRequiredBooleanParam("CANADDNEWCOLUMN");
		importProps[4]=schImpType;
		importProps[17]=canAddNewCol;
		// Sheet number and sheet name are set together, keyed on SELECTEDSHEET alone, so a sent
		// name without a number is ignored.
		if(sheetNo != null){
			importProps[15]=sheetNo;
			importProps[34]=sheetName;
		}
		ZRCloudDBAPI.saveCloudDBTblImpProps(importProps);
	}
	
	/**
	 * Exchanges an OAuth2 authorization code for tokens using the client id, secret and token URL
	 * from GBQ_OAUTH2PARAMS, and writes the token response JSON back. OAuth2 requires the redirect
	 * URL to match the one used when authorization began, so ISEDIT equal to TRUE selects the
	 * edit-flow URL and any other value the create-flow URL.
	 */
	public static void oauthCallBack(ZDBRequest req,HttpServletResponse response) throws Exception {
		String code = req.getParameter("OAUTHCODE");
		String isedit = req.getParameter("ISEDIT");
		JSONObject responseJSON = null;
		String redirect_url = null;
		if(isedit.equals("TRUE"))
		{
			redirect_url = ZRCloudDBAPI.getOAuth2EditRedirectURL(req);
		}
		else
		{
			redirect_url = ZRCloudDBAPI.getOAuth2RedirectURL(req);
		}
		responseJSON = ZRWebOAuthUtil.getAccessToken(GBQ_OAUTH2PARAMS.get("CLIENTID"), GBQ_OAUTH2PARAMS.get("CLIENTSECRET"), GBQ_OAUTH2PARAMS.get("TOKENURL"), code, redirect_url);
		
		ZDBReportClientAPIUtil.setJSONContentType(response,"OAUTHCALLBACK.txt");
		response.getWriter().write(responseJSON.toString());
	}
}
