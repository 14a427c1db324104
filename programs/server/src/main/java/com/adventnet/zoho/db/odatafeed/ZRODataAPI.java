/*
 * Manages OData data sources for a database and imports their entity sets into report tables as
 * CSV files. Connection rows keep the root URL, user name and password encrypted, and OAuth fields
 * sit in a separate table; most lookups decrypt those three slots before returning. An import
 * fetches rows on a QueryTimeout thread, then a WriteData thread writes CSV batch files and hands
 * each one to DataUploadHandler inside invokeInNewTransaction. Version 2.0 goes through execute
 * and readTable with the odata2 entity provider, and 4.0 through the client entity iterator. The
 * caller waits on each worker's monitor with a configurable timeout, and sync status, last fetch
 * time and import audit rows are updated at each step.
 */
package com.adventnet.zoho.db.odatafeed;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.autogenviews.ZDBAutoGenUtil;
import com.adventnet.zoho.db.batchimport.DataUploadHandler;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBTableGrid;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.grid.ZDBGridRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.importutil.ImportResult;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.importutil.ZRWebOAuthUtil;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ListDBObjectsController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.adventnet.zoho.za.rel.model.MultiColLookup;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.ODataServerErrorException;
import org.apache.olingo.client.api.communication.request.retrieve.EdmMetadataRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntitySetIteratorRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientCollectionValue;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEntitySetIterator;
import org.apache.olingo.client.api.domain.ClientEnumValue;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.client.core.ODataClientImpl;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmReferentialConstraint;
import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmAssociationSet;
import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmReferentialConstraintRole;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderException;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;
import org.apache.olingo.odata2.api.exception.ODataException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements several constant interfaces so that their error codes (CONN_SYNCNOW_CNT_EXCEEDED,
 * INVALID_ODATA_URL and others) and lookup lists such as MODSTATUSMESSAGE and
 * ODATADATASOURCE_LABEL can be used without qualification throughout the class.
 */
public class ZRODataAPI implements LocalDatabaseErrorCodes,ZDBPaymentErrorCodes,ODataConstants,SQLQueryColConstants,ZDBReportAPIConstants,ConnectorErrorCodes,ZDBCommonErrorCodes{

	static final Logger LOGGER = Logger.getLogger(ZRODataAPI.class.getName());

	/**
	 * Allocates a connection id from the sequence, verifies the URL with testODataConnection and
	 * only then stores the row. testODataConnection either returns true or throws, so when dbId is
	 * given the method either persists the source or propagates the failure. The sentinel -10 is
	 * returned when dbId is null, and addDataSource also refuses to store anything for that value.
	 */
	public static long createODataDataSource(Long dbId,String rootURL, String version, Object[] authCred,Long createdTime,Long createdBy) throws Exception {
		Long connId=-10L;
		boolean connSuccess=false;
		if(dbId != null){
			connId=ZDBMetaDataUtil.getNextSeqGenValue("ZRODataDataSource.CONNECTIONID");
			connSuccess=testODataConnection(rootURL,version,authCred);
			if(connSuccess){
				addDataSource(connId,dbId, rootURL, version, authCred, createdTime,createdBy);
			}
		}
		return connId;

	}
	/**
	 * Reads the connection row for connId and decrypts its first three values in place. When no
	 * row exists it returns null instead of throwing, which differs from
	 * getODataDataSourceDetails.
	 */
	public static Object[] getODataDetailsForConnId(long connId) throws Exception{
		String sql1 = SQLQueryAPI.getSQLString("ZRGetODataConnectionDetails", new Object[][]{{"CONNECTIONID",connId} });
		Object[] details= SQLQueryAPI.getFirstResultAsArray(sql1, new RptSQLAdapter(connId));
		if(details != null){
			details[0]=EARUtil.decrypt(details[0]);
			details[1]=EARUtil.decrypt(details[1]);
			details[2]=EARUtil.decrypt(details[2]);
		}
		return details;
	}

	/**
	 * Deletes only after confirming that the caller owns dbId and that connId belongs to that
	 * database; either check throws a ZDBException before any SQL runs.
	 */
	public static void deleteODataDatasource(Long connId,Long dbId, ZDBRequest req) throws Exception{
		checkAndThrowValidConnIdWithDBIDAndDBOwner(connId, dbId, req);
		String sql = SQLQueryAPI.getSQLString("ZRDeleteODataDatasource", new Object[][]{{"CONNECTIONID",connId}});
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(connId));
	}

	public static void updateSyncDetailsTable(Long connId,Long objId, int status, Long lastFetchTime) throws Exception{
		// A null connId is sent as 1 and a null lastFetchTime as the template NULL marker, so the
		// template always receives a value for both parameters. This variant runs through
		// executeUpdate, while updateZRODataSyncDetailsTable issues the same statement through
		// executeUpdateInNewTxn.
		String sql = SQLQueryAPI.getSQLString("ZRUpdateODataSyncDetailsTable",new Object[][]{{"OBJID",objId},{"CONNECTIONID",(connId==null?1:connId)}, {"STATUS",status}, {"LASTFETCHTIME",(lastFetchTime==null ? TemplateAPI.NULL_OBJECT :lastFetchTime)}},true);
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(objId));
	}

	/**
	 * Serializes the batch parameters to a string and registers them on a one-time scheduler that
	 * fires after clouddb.import.schedule.starttime milliseconds, 120000 (two minutes) when the
	 * setting is absent. The setting is parsed as an int, so a value beyond Integer.MAX_VALUE
	 * fails with NumberFormatException.
	 */
	public static void createBatchSchedule(JSONObject params,Long zuId) throws Exception {
		String batchParams = params.toString(); 
		long millisecs = Integer.valueOf(ZDBGlobalSettings.get("clouddb.import.schedule.starttime", "120000")).intValue();
		String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs);
		ZDBSchedulerUtil.updateSchedule(batchParams, "java.lang.String", schedulerName, ZRODataBatchImportTask.ODATA_BATCH_IMP_DETAILS, zuId);
	}

	/**
	 * Returns the connection id linked to a table, or null when the query finds none; isOData uses
	 * the same null test on a similar lookup.
	 */
	public static Object odataTblConnId(Long objId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZRIsODataTable", new Object[][]{{"OBJID", objId}});
		return SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
	}

	/**
	 * Registers a daily schedule for the sync-now-count task, named after the current minute of
	 * the day in the server's default calendar. For example, 14:30 gives 14*60+30 = 870 and the
	 * name "870_daily". The timezone passed is the user's, looked up from the email id of the
	 * request's ZUID.
	 */
	public static void createSyncNowUpdateSchedule(Long connId,ZDBRequest req) throws Exception{
		Long zuId = req.getZUID();	
		new Date((System.currentTimeMillis()));
		Calendar c=Calendar.getInstance();
		int hr=c.get(Calendar.HOUR_OF_DAY);
		int min=c.get(Calendar.MINUTE);
		int timeInMin=hr*60+min;
		String schName = timeInMin+"_daily";
		ZDBSchedulerUtil.updateSchedule(connId.toString(), schName, ZRODataUpdateSyncNowCountTask.ODATA_SYNCNOWUPDATE_DETAILS, true,  zuId,ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true)));
	}

	/**
	 * Validates that the table belongs to the connection, sets the table's sync status to 0, and
	 * then schedules a one-time import job after the configured start delay.
	 */
	public static void syncODataTable(Long connId, Long objId, ZDBRequest req) throws Exception {
		checkAndThrowValidConnIdWithOBJID(connId, objId, req);
		updateZRODataSyncDetailsTable(objId, 0);
		Long zuId=req.getZUID(); 
		long millisecs = Integer.valueOf(ZDBGlobalSettings.get("clouddb.import.schedule.starttime", "120000")).intValue();
		String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs);
		

		// The connection id is the job's unique input. The table id and user id follow as
		// additional inputs, each given in its string form with the type name java.lang.Long.
		DefaultTaskInputParams uniqDtIp = new DefaultTaskInputParams(Long.toString(connId), "CONNECTIONID", "java.lang.Long");
		ArrayList<DefaultTaskInputParams>  additionaldtIpList = new ArrayList<DefaultTaskInputParams>();//optional params

		DefaultTaskInputParams dtIp2=new DefaultTaskInputParams(Long.toString(objId), "OBJID", "java.lang.Long");//optional params
		additionaldtIpList.add(dtIp2);
		
		DefaultTaskInputParams dtIp3=new DefaultTaskInputParams(Long.toString(zuId), "ZUID", "java.lang.Long");//optional params
		additionaldtIpList.add(dtIp3);
		MandatoryJobProps mjp=ZDBSchedulerUtil.getMandatoryJobProps(ZRODataImportScheduleTask.ODATA_IMP_SCHEDULE_DETAILS,uniqDtIp,additionaldtIpList,schedulerName,false,zuId,null);
		ZDBSchedulerUtil.addSchedule(mjp, null);	
	}

	/**
	 * Replaces the recurring import schedule of the connection. checkAndRemoveHourlySch passes the
	 * name "none" with a null timezone and user to switch it off.
	 */
	public static void updateODataSyncSchedule(Long connId, String schName, String timezone, Long zuId) throws Exception {
		ZDBSchedulerUtil.updateSchedule(Long.toString(connId), schName, ZRODataImportScheduleTask.ODATA_IMP_SCHEDULE_DETAILS, true,  zuId, timezone);
	}

	/**
	 * Returns the ids of every table imported from this connection, read from column 1 of the
	 * query result.
	 */
	public static ArrayList<Long> getZRTableList(Long connId) throws Exception {
		ArrayList objId= new ArrayList();
		String sql = SQLQueryAPI.getSQLString("ZRGetObjidOfODataDataSource", new Object[][]{{"CONNECTIONID",connId}});
		objId = SQLQueryAPI.getAsList(sql,1, new RptSQLAdapter(connId));
		return objId;
	}

	/**
	 * Hourly schedules are refused only for free-plan users who lack the per-user hourly
	 * enablement; every other case returns true.
	 */
	public static Boolean isHourlySchAllowed(Long zuId,ZDBRequest req) throws Exception{
		if(ZDBPaymentAPI.isFreePlan(zuId,req) && !ZDBIntegrationUtil.userEnableForHourlySchedule(zuId,req)){
			return false;
		}
		return true;
	}

	public static Boolean checkAndRemoveHourlySch(Long connId,Long zuId,ZDBRequest req) throws Exception{
		// Slot 1 of the schedule details holds the unit. Only an "HOURS" schedule whose user is no
		// longer allowed hourly runs is cleared. The result is true when the schedule was removed,
		// and false when there was no schedule, it was not hourly, or it is still allowed.
		Object[] scheduleDet = ZDBImportSchedule.getScheduleType(connId,"ODATA_IMP_SCHEDULE_DETAILS");
		Boolean isRemoved =false;
		if(scheduleDet != null){
			if(scheduleDet[1] !=null && scheduleDet[1].equals("HOURS")){
				if(!isHourlySchAllowed(zuId,req)){
					LOGGER.log(Level.INFO,"Hourly scheduled disabled for connection id::"+connId);
					updateODataSyncSchedule(connId, "none", null, null);
					isRemoved=true;

				}
			}
		}
		return isRemoved;
	}

	/**
	 * Builds a table grid over the view's config only to let it write column headers and
	 * permissions into one JSON object, which is returned.
	 */
	public static JSONObject getColumnAndPermissionDetails(Long viewId,HttpServletRequest request) throws Exception{
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBGridRequest gridReq = new ZDBGridRequest(req,null);	
		ViewConfig vc = ZDBCacheAPI.getConfig(viewId, gridReq);
		ZDBGrid grid = new ZDBTableGrid("dg", "11", vc, gridReq);
		JSONObject jsonResp = new JSONObject();
		grid.generateHeaderScript(jsonResp);
		grid.generatePermissionScript(jsonResp);
		return jsonResp;
	}

	/**
	 * Sync-now is capped at five runs, counted in slot 13 of the connection row. A stored count of
	 * 4 becomes 5 and proceeds, while 5 would become 6 and throws CONN_SYNCNOW_CNT_EXCEEDED before
	 * anything is changed.
	 */
	public static void connectorSyncNow(Long connId, Long dbId, Long zuId, ZDBRequest req) throws  Exception{
		checkAndThrowValidConnIdWithDBIDAndDBOwner(connId, dbId, req);
		Object[] connDet = getODataDataSourceDetails(connId);
		int syncNowCount=(Integer)connDet[13];
		if(syncNowCount+1 > 5){
			throw new ZDBException(CONN_SYNCNOW_CNT_EXCEEDED);
		}
		// The incremented count is saved before any table is touched, so a failure in the steps
		// below still counts as one used run.
		SQLQueryAPI.executeUpdate("ZRODataUpdateSyncNowCount", new Object[][]{{"CONNECTIONID",connId},{"SYNCNOWCOUNT",syncNowCount+1}}, new RptSQLAdapter(connId));
		List objIdList=new ArrayList();
		objIdList = getZRTableList(connId);
		// Each table of the connection gets sync status 0 before the one-time
		// ODATA_SYNC_NOW_DETAILS job is scheduled after the configured start delay.
		for(Object objId : objIdList){
			updateZRODataSyncDetailsTable((Long)objId,0);
		}
		long millisecs = Integer.valueOf(ZDBGlobalSettings.get("clouddb.import.schedule.starttime", "120000")).intValue();
		String schName = ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs);
		ZDBSchedulerUtil.updateSchedule(Long.toString(connId), schName, ZRODataImportScheduleTask.ODATA_SYNC_NOW_DETAILS, zuId);
	}

	/**
	 * Returns the stored version string; batchFilesAndImport compares it with "2.0" and "4.0" to
	 * pick the fetch and write path.
	 */
	protected static String getVersion(Long connId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetODataVersion", new Object[][]{{"CONNECTIONID",connId}});
		return (String)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(connId));
	}

	/**
	 * Runs one table import in two timed phases. A QueryTimeout thread fetches the entity set
	 * while this thread waits up to odata.query.execute.timeout ms. A WriteData thread then writes
	 * and uploads CSV batches while this thread waits up to odata.file.write.timeout ms. Failures
	 * during fetching are written to the import audit with status 2 and null is returned;
	 * otherwise the import id string of the first uploaded batch is returned, which is null when
	 * no batch was uploaded.
	 */
	public static String batchFilesAndImport(Long connId, Long objId, String rootURL, Object[] authCred, String odataSourceTableName, String viewName, JSONObject params, ZDBRequest req) throws Exception {
		try{
			// The trailing slash lets the source table name be appended directly, and makes the
			// path after the root equal the entity set name that readTable later extracts.
			if(!rootURL.endsWith("/")){
				rootURL=rootURL+"/";
			}
			// encodeParam URL-encodes each query value, so a source name that carries a query with
			// spaces, such as a $filter expression, becomes a usable request URL.
			URL odataURL = new URL(encodeParam(rootURL+odataSourceTableName));
			String version = getVersion(connId);
			QueryTimeout qt = new QueryTimeout(odataURL, rootURL, authCred,version);
			Thread t = null;
			// The thread is started while this thread holds qt's monitor. The worker's notify
			// needs the same monitor, so it cannot run until wait releases it, and a very fast
			// fetch cannot signal before this thread starts waiting.
			synchronized (qt)
			{
				t = new Thread(qt);
				long queryTimeout = Long.parseLong(ZDBUserProps.getUserProp("odata.query.execute.timeout", req, ZDBGlobalSettings.get("odata.query.execute.timeout")));
				t.start();
				qt.wait(queryTimeout);
			}
			// No completion and no stored exception means the timeout elapsed, which is reported
			// as DATA_FETCH_SCHEDULE_TIMEOUT_ERROR with the support address. Otherwise the fetch
			// failed, and its message becomes QUERY_EXECUTE_ERROR.
			if(!qt.isQueryExcuted){
				ZDBException ex=qt.sqlEx==null ? new ZDBException(DATA_FETCH_SCHEDULE_TIMEOUT_ERROR, new Object[]{req.getDomainMap().getSupportMailId(req)}, null) : new ZDBException(QUERY_EXECUTE_ERROR,new Object[] {qt.sqlEx.getMessage()},qt.sqlEx);
				String errorMsg = RequestLogUtil.logException(req,ex, true).getMsgForClient(req);
				updateImportAudit(objId,errorMsg,"QUERYFAILED",2,(String)params.get("SCHEDULEIMPORTTYPE"),req);
				return null;
			}
			WriteData wd = null;
			// The current user is captured here and installed on the writer thread by
			// WriteData.run before it does any work.
			User user = IAMUtil.getCurrentUser();
			// A 2.0 fetch yields a list of entries and a 4.0 fetch yields an entity iterator, so
			// the matching WriteData constructor is chosen. rootURL is passed both as the root and
			// as the query argument.
			if(version.equals("2.0")){
				wd = new WriteData(odataURL.toString(), rootURL, qt.entries,  objId, false,odataSourceTableName, viewName, rootURL, params, user,req,authCred,"2.0");
			}
			else if(version.equals("4.0")){
				wd= new WriteData(odataURL.toString(), qt.entity, objId, false,odataSourceTableName, viewName, rootURL, params, user,req,authCred,"4.0");
			}
			Thread write = null;
			synchronized (wd)
			{
				write = new Thread(wd);
				// The write timeout can be overridden per user; the global setting is the
				// fallback, and Long.parseLong throws if the chosen value is not a number.
				long fileWriteTimeout = Long.parseLong(ZDBUserProps.getUserProp("odata.file.write.timeout", req, ZDBImportUtil.getImportZuid(req), ZDBGlobalSettings.get("odata.file.write.timeout")));
				write.start();
				wd.wait(fileWriteTimeout);
			}
			// When the writer has not finished and no exception is recorded, the wait timed out.
			// isInterrupted then tells the still-running writer to skip its own failure report,
			// and the timeout is audited here instead. When an exception is recorded, action
			// already reported the failure through DataUploadHandler, so only impStr is returned.
			if(!wd.isCompleted){
				if(wd.exception==null){
					ZDBException ex=new ZDBException(DATA_FETCH_SCHEDULE_TIMEOUT_ERROR, new Object[]{wd.hm.get("SUPPORT_MAID_ID")}, null);
					wd.isInterrupted=true;
					String errorMsg = RequestLogUtil.logException(req,ex, true).getMsgForClient(req);

					updateImportAudit(objId, errorMsg,"QUERYFAILED",2,(String)params.get("SCHEDULEIMPORTTYPE"), req);
					return wd.impStr;
				}
				else{
					return wd.impStr;
				}
			}
			return wd.impStr;
		}
		catch(Exception ex){
			String errorMsg = RequestLogUtil.logException(req,ex, true).getMsgForClient(req);
			updateImportAudit(objId, errorMsg,"QUERYFAILED",2,(String)params.get("SCHEDULEIMPORTTYPE"),req);
			return null;
		}
	}

	/**
	 * Returns one array per table of the connection. getConnectorDetsforDB reads slot 0 as the
	 * object id, 1 as the table name, 2 as the source table or query, 3 as the last fetch time and
	 * 4 as the sync status.
	 */
	public static ArrayList getTableDetForConnector(Long connId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRGetODataTableDetForConnector", new Object[][]{{"CONNECTIONID",connId}});
		ArrayList tableDet= SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(connId));
		return tableDet;
	}

	/**
	 * Returns the table's sync status. Unboxing throws NullPointerException when the query yields
	 * no value.
	 */
	public static int getTableStatusWithObjid(Long objId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZRGetODataTableDetWithObjId", new Object[][]{{"OBJID",objId}});
		int status=(Integer)SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(objId));
		return status;
	}

	
	/**
	 * Records a failed or empty import without running one: every count is zero, the start and end
	 * times are now, and the import string is the current millis joined to the label, as in
	 * <millis>_QUERYFAILED. The sync row then gets the status and fetch time with a null
	 * connection id, which updateZRODataSyncDetailsTable sends as 1.
	 */
	public static void updateImportAudit(Long objId, String errorMsg, String dummyImpStr,  int status, String importType,ZDBRequest req) throws Exception {
		Long lastImportTime = System.currentTimeMillis();
		String sql = SQLQueryAPI.getSQLString("ZDBSetImportAudit", new Object[][]{{"OBJID",objId},{"IMPORTEDTIME",lastImportTime},{"TOTCOLS",0},{"SUCCESSCOLS",0},{"TOTROWS",0},{"SUCCESSROWS",0},{"WARNROWS",0},{"FAILROWS",0},{"ERRORREPORT",errorMsg}, {"IMPORTTIMEEND",System.currentTimeMillis()},{"IMPORT_STR",System.currentTimeMillis()+"_"+dummyImpStr},{"IMPORTTYPE",importType},{"ZUID",req.getZUID()}});
		SQLQueryAPI.executeUpdateInNewTxn(sql,new RptSQLAdapter(objId), new NewTxnAndSqlLogBinDets(false));
		updateZRODataSyncDetailsTable(null,objId,status,lastImportTime);
	}
	
	/**
	 * Issues the same statement as updateSyncDetailsTable, but through executeUpdateInNewTxn, with
	 * the same substitutions for a null connId and a null lastFetchTime.
	 */
	public static void updateZRODataSyncDetailsTable(Long connId,Long objId, int status, Long lastFetchTime) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZRUpdateODataSyncDetailsTable",new Object[][]{{"OBJID",objId},{"CONNECTIONID",(connId==null?1:connId)}, {"STATUS",status}, {"LASTFETCHTIME",(lastFetchTime==null ? TemplateAPI.NULL_OBJECT :lastFetchTime)}},true);
		SQLQueryAPI.executeUpdateInNewTxn(sql,new RptSQLAdapter(objId), new NewTxnAndSqlLogBinDets(false));
	}
	/**
	 * Sets only the SYNCSTATUS column. In this class, 0 is written when a sync is requested and 1
	 * when an import starts (importStartListener).
	 */
	public static void updateZRODataSyncDetailsTable(Long objId, Integer syncStatus) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZRUpdateODataSTableSyncStatus", new Object[][]{{"SYNCSTATUS", syncStatus},{"OBJID",objId}});
		SQLQueryAPI.executeUpdateInNewTxn(sql,new RptSQLAdapter(objId), new NewTxnAndSqlLogBinDets(false));
	}
	
	/**
	 * Fills params for an unscheduled batch import of one or more tables. DATAFETCHTYPE 1 reads a
	 * single source/target name pair from SINGLETABLEORQUERY, and 3 reads every pair from
	 * MULTIPLETABLE, keeping ODATASOURCETABLENAME and REPORTSTABLENAME index-aligned; any other
	 * type leaves both arrays empty. The dateFormat argument is not used: DATEFORMAT is fixed to
	 * the pattern that writeRecordInFile produces.
	 */
	public static JSONObject setBatchImpParams(Long dbId, Long connId, List objId, JSONObject tabledetails, int onImpError, String scheduleImpType, boolean canAddNewCol, String matchCols, String dateFormat,int datafetchtype, JSONObject params) throws Exception{
		params.put("DBID", dbId);
		params.put("CONNECTIONID", connId);
		params.put("ISEXIST", true);
		params.put("ISSCHEDULED", false);
		params.put("ONIMPERROR", onImpError);
		params.put("SCHEDULEIMPORTTYPE", scheduleImpType);
		params.put("CANADDNEWCOLUMN", canAddNewCol);
		params.put("DATEFORMAT", "dd/MM/yyyy HH:mm:ss");
		params.put("DATAFETCHTYPE", datafetchtype);	
		JSONArray viewId = new JSONArray(objId);
		params.put("OBJID", viewId);
		if(matchCols != null){
			params.put("MATCHINGCOLS", matchCols);
		}
		JSONArray odataSourceTblName= new JSONArray();
		JSONArray reportsTblName= new JSONArray();
		if(datafetchtype==1){
			JSONObject singleTblOrQuery = (JSONObject)tabledetails.get("SINGLETABLEORQUERY");
			odataSourceTblName.put(singleTblOrQuery.get("ONPREMISETBNAME"));
			reportsTblName.put(singleTblOrQuery.get("ZOHOREPORTSTBNAME"));
		}
		else if(datafetchtype==3){
			JSONArray multipleTbl = new JSONArray();
			multipleTbl = (JSONArray)tabledetails.get("MULTIPLETABLE");
			JSONObject singleTbl = new JSONObject();
			// Pairs are appended in array order, so entry i of the source-name array and entry i
			// of the target-name array describe the same table.
			for(int i=0; i<multipleTbl.length(); i++){
				singleTbl=multipleTbl.getJSONObject(i);
				odataSourceTblName.put(singleTbl.get("ONPREMISETBNAME"));
				reportsTblName.put(singleTbl.get("ZOHOREPORTSTBNAME"));
			}
		}
		params.put("ODATASOURCETABLENAME", odataSourceTblName);		
		params.put("REPORTSTABLENAME", reportsTblName);
		return params;
	}
	
	/**
	 * Rebuilds params for a scheduled run from the stored import properties of objId. Matching
	 * columns are stored as comma-separated column ids and are translated to current column names.
	 * For example, "101,205" with view columns 101 = Id and 205 = Email gives "Id,Email". If any
	 * id is no longer in the view, DESIGN_MODIFIED_MATCHINGCOLS_NOTPRESENT is thrown, and matching
	 * columns apply only to UPDATEADD and DELETEUPDATEADD imports.
	 */
	public static JSONObject setBatchImpParams(Long connId, Long objId,ZDBRequest req) throws Exception{
		JSONObject params = new JSONObject();
		params.put("CONNECTIONID", connId);
		params.put("OBJID", objId);
		params.put("ISEXIST", true);
		params.put("ISSCHEDULED", true);
		ViewConfig vc =ZDBCacheAPI.getConfig(objId, req);
		String sql = SQLQueryAPI.getSQLString("ZDBGetODataImportProps", new Object[][] { { "OBJID", objId } });
		// Import properties follow the order setImportProps writes: slot 3 is the import type, 4
		// the matching columns, 6 the on-error mode and 8 the can-add-new-column flag.
		Object[] importProps = SQLQueryAPI.getFirstResultAsArray(sql, null);
		Object[] viewDet = vc.viewDet;
		// Slot 6 of the view details holds the database id that the batch import needs.
		Long dbId = (Long)viewDet[6];
		params.put("DBID", dbId);
		params.put("ONIMPERROR", importProps[6]);
		String importType = (String)importProps[3];
		params.put("SCHEDULEIMPORTTYPE", importType);
		params.put("DATEFORMAT", "dd/MM/yyyy HH:mm:ss");
		params.put("CANADDNEWCOLUMN", importProps[8]);
		String matchCols = importProps[4] == null ? null : importProps[4].toString();
		String existCols="";
		if(importType.equalsIgnoreCase("UPDATEADD") || importType.equalsIgnoreCase("DELETEUPDATEADD")){
			if(matchCols != null && !matchCols.trim().equals("")){
				StringTokenizer tokenizer = new StringTokenizer(matchCols,",");
				int count = tokenizer.countTokens();
				String[] existColsArr = new String[count];
				int counter=0;
				while(tokenizer.hasMoreTokens()){
					String matchCold = tokenizer.nextToken();
					boolean colExists=false;
					// Performs a linear search over the view's columns, where slot 0 of each entry
					// is the column id and slot 2 its name. Long.parseLong throws
					// NumberFormatException on a non-numeric token.
					for(int i=0, j=vc.viewCols.size(); i<j; i++){
						if( ((Long)(vc.viewCols.get(i))[0]).longValue() == Long.parseLong(matchCold) ){
							// counter counts only matched columns, so commas go between names and
							// never before the first one.
							if(counter>0){
								existCols += ",";
							}
							String colName = vc.viewCols.get(i)[2].toString();
							existCols += colName;
							existColsArr[counter++]=colName; 
							colExists=true;
							break;	
						}
					}
					if(colExists==false){
						throw new ZDBException(ZDBImportErrorCodes.DESIGN_MODIFIED_MATCHINGCOLS_NOTPRESENT, new Object[0], null);
					}
				}
				params.put("MATCHINGCOLS", existCols);
			}
		}
		return params;	
	}

	/**
	 * Builds params for one table with an explicit TABLECONFIG, which makes WriteData skip schema
	 * auto-identification, and sets OVERRIDEIMPPROPS to true. DATAFETCHTYPE 1 takes the source
	 * table name and 2 takes a custom query from SINGLETABLEORQUERY; other types leave the source
	 * array empty. DATEFORMAT is fixed to the writer's pattern, whatever dateFormat holds.
	 */
	public static JSONObject setBatchImpParams(Long connId, Long dbId, Long objId, JSONObject tabledetails, int onImpError, String scheduleImpType, String dateFormat, String tableConfig, int datafetchtype, String matchCols) throws Exception{
		JSONObject params = new JSONObject();
		params.put("DBID", dbId);
		params.put("CONNECTIONID", connId);
		JSONArray objid = new JSONArray();
		objid.put(objId);
		params.put("OBJID", objid);
		params.put("ISEXIST", true);
		params.put("ISSCHEDULED", false);
		params.put("ONIMPERROR", onImpError);
		params.put("SCHEDULEIMPORTTYPE", scheduleImpType);
		params.put("DATEFORMAT", "dd/MM/yyyy HH:mm:ss");
		params.put("DATAFETCHTYPE", datafetchtype);
		params.put("TABLECONFIG", tableConfig);
		params.put("OVERRIDEIMPPROPS", true);
		JSONObject tblorquery = (JSONObject)tabledetails.get("SINGLETABLEORQUERY");
		if(matchCols != null)
			params.put("MATCHINGCOLS", matchCols);

		JSONArray odataSourceTblName= new JSONArray();
		if(datafetchtype==1)
			odataSourceTblName.put(tblorquery.get("ONPREMISETBNAME"));
		else if(datafetchtype==2)
			odataSourceTblName.put(tblorquery.get("ONPREMISECUSTOMQUERY"));
		params.put("ODATASOURCETABLENAME", odataSourceTblName);
		return params;
	}

	public static Long getDbIdFromConnId(Long connId) throws Exception{
		String sql=SQLQueryAPI.getSQLString("ZRODataGetDBIDFromConnId", new Object[][]{{"CONNECTIONID",connId} });
		return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(connId));
	}

	/**
	 * Returns "-" when the connection has never fetched; otherwise the last fetch time is
	 * formatted in the given timezone.
	 */
	public static String getLastSyncTime(Long connId, String userTimeZone) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRODataGetLastSyncTime", new Object[][]{{"CONNECTIONID",connId} });
		Long lastFetch = (Long) SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(connId));
		if(lastFetch == null){
			return "-";
		}
		Date d = new Date(lastFetch);
		return ConnectorUtil.getDateTimeStrWithTimeZone(d, userTimeZone);
	}

	/**
	 * Wraps the ids under the keys IM_OBJID and DBID and delegates lookup creation to
	 * ImportDataController together with the response.
	 */
	public static void addLookup(Long objId,Long dbId,String joinDet,ZDBRequest req,HttpServletResponse response) throws Exception{
		HashMap<String, Object> hm = new HashMap<>();
		hm.put("IM_OBJID", objId);
		hm.put("DBID", dbId);
		ImportDataController.createLookuponImport(hm,req,response);
	}
	//set importprops for odata: objid,file type,table name,import type,matching columns,dateformat,on error,failure count,canAddNewColumn,scheduleFailureWarnMailCount,isAuthenticated,connId
	public static Object[] setImportPropsForODataTbl(Long objid,String schImpType,String matchingcols,String dateFormat,int onImpError,boolean canAddNewCol,Long connId,int queryType,String tbName)
	{
		// Slots that are not assigned stay null. Slot 9, the warn-mail count, reaches
		// setImportProps as null and is written as the template NULL marker. The failure count
		// starts at 0 and ISAUTHENTICATED is always true, while queryType is not stored. tbName
		// goes into slot 2, which is written as QUERYURL and later matched by
		// getObjIdForODataLookup.
		Object[] impProps = new Object[40];
		impProps[0] = objid;
		impProps[1] = "CSV";
		impProps[2] = tbName;
		impProps[3] = schImpType;
		impProps[4] = matchingcols;
		impProps[5] = dateFormat;
		impProps[7] = 0;
		impProps[6] = onImpError;
		impProps[8] = canAddNewCol;
		impProps[10] = true;
		impProps[11] = connId;
		return impProps;
	}
	public static void saveODataTblImpProps(Object[] impProps) throws Exception
	{
		// Delegates unchanged to setImportProps.
		setImportProps(impProps);
	}

	//set import properties of a table
	public static void setImportProps(Object[] impProps) throws Exception
	{
		// Array positions map one-to-one onto the named columns; null in slot 9 or slot 11 becomes
		// the template NULL marker, and the other slots are passed as they are.
		SQLQueryAPI.executeUpdate("ZDBODataSetImportProps",new Object[][]{ {"OBJID",impProps[0]},{"FILETYPE",impProps[1]},{"QUERYURL",impProps[2]},{"IMPORTTYPE",impProps[3]},
			{"MATCHCOLS",impProps[4]},{"DATEFORMAT",impProps[5]},{"ONIMPERROR",impProps[6]},{"FAILURECOUNT",impProps[7]}, {"CANADDNEWCOLUMN",impProps[8]} ,{"SCHFAILUREWARNMAILCOUNT" ,(impProps[9]==null ? TemplateAPI.NULL_OBJECT : impProps[9])},{"ISAUTHENTICATED",impProps[10]},{"CONNECTIONID" ,(impProps[11]==null ? TemplateAPI.NULL_OBJECT : impProps[11])}},
				null, true); 
	}
	/**
	 * Stores a new connection unless the sentinel id -10 was passed or an identical connection
	 * exists. Root URL, user name and password are encrypted before the insert, and for auth type
	 * 0 the latter two are stored as empty strings. For OAuth types 2 and 3, authCred slots 1 and
	 * 2 (the client id and secret, as addODataOAuthDetails names them) fill the same columns
	 * before the OAuth row is added.
	 */
	private static void addDataSource(Long connId,Long dbId,String rootURL,String version,Object[] authCred, Long createdTime,Long createdBy) throws Exception {
		if(connId != -10L){
			// Duplicate detection compares encrypted values, so it only finds a match when
			// encrypting the same text always yields the same result.
			boolean connExists=connectionAlreadyExists(dbId,rootURL,authCred);
			if(connExists){
					throw new ZDBException(DATA_SOURCE_ALREADY_EXISTS);

			}
			int authType = authCred != null ? ((Integer) authCred[0]).intValue() : 0;
			String password;
			String userName;
			if(authType == 0){
				password="";
				userName="";
			}
			else {
				userName=authCred[1].toString();
				password=authCred[2].toString();
			}
			Object[] obj = new Object[]{connId,dbId,version,authType,createdBy,createdTime,EARUtil.encrypt(rootURL),EARUtil.encrypt(userName),EARUtil.encrypt(password)};
			List<Object[]> varInfo = new ArrayList<Object[]>();
			varInfo.add(obj);
			String sql = SQLQueryAPI.getSQLString("ZRCreateODataDataSource", new Object[][] { { "VARINFO", varInfo }});
			SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(connId));
			if(authType == 2 || authType == 3 ){
				addODataOAuthDetails(connId,authCred);
			}
		}
	}
	/**
	 * Finds the connection in dbId whose stored root URL and user name equal the encryption of the
	 * given values; the result is null when none matches.
	 */
	public static Long getConnectionID(Long dbId,String hostName,String userName) throws Exception{
			String sql = SQLQueryAPI.getSQLString("ZRCheckODataDataSourceExists", new Object[][]{{"DBID", dbId},{"ENCRYPTED_ROOTURL",EARUtil.encrypt(hostName)},{"ENCRYPTED_USERNAME",EARUtil.encrypt(userName)}});
			return (Long)SQLQueryAPI.getFirstValue(sql,new RptSQLAdapter(dbId));
	}
	/**
	 * Only basic auth (type 1) contributes a user name. OAuth and anonymous connections are
	 * compared with an empty user name, so two such connections to the same URL in one database
	 * count as duplicates.
	 */
	public static boolean connectionAlreadyExists(Long dbId, String hostName, Object[] authCred) throws Exception {
		String userName="";
		if(authCred != null ){
			if(((Integer) authCred[0]).intValue() == 1)
				 userName=authCred[1].toString();
		}
		Long connId=getConnectionID(dbId,hostName,userName);
		if(connId==null){
			return false;
		}
		else
			return true;
	}

	/**
	 * Creates an empty database, passing the integration tag zdbintegreports and false to
	 * createEmptyDB.
	 */
	public static Long createDB(String dbName, String desc, ZDBRequest req) throws Exception
	{
		return ZDBMetaDataAPI.createEmptyDB(dbName,desc,false,"zdbintegreports",req);
	}

	public static void checkAndThrowValidConnIdWithDBIDAndDBOwner(Long connId,Long dbId, ZDBRequest req) throws Exception{
		// The owner check comes first, so non-owners get COMMON_SC_FORBIDDEN even when the
		// connection id itself is valid.
		if(ZDBSecurityAPI.isDBOwner(dbId,req)){
			checkAndThrowValidConnIdWithDBID(connId, dbId, req);
		}
		else throw new ZDBException(COMMON_SC_FORBIDDEN);

	}
	/**
	 * Passes only when connId is among the connection ids listed for the database; a null list
	 * also fails with ODATA_CONNID_DBID_NOTMATCHED.
	 */
	public static void checkAndThrowValidConnIdWithDBID(Long connId,Long dbId, ZDBRequest req) throws Exception {
		List connIdList = getODataDatasourcesList(dbId);
		if(connIdList != null && connIdList.contains(connId)){
			return;
		}
		throw new ZDBException(ODATA_CONNID_DBID_NOTMATCHED);
	}
	/**
	 * Checks two links: the connection must belong to the database of objId, and slot 11 of the
	 * table's import properties must equal connId. The config lookup runs first and its result is
	 * not used.
	 */
	public static void checkAndThrowValidConnIdWithOBJID(Long connId, Long objId, ZDBRequest req) throws Exception {
		ZDBCacheAPI.getConfig(objId, req);
		String sql = SQLQueryAPI.getSQLString("ZDBGetODataImportProps", new Object[][]{{"OBJID",objId}});
		Object[] importProps = SQLQueryAPI.getFirstResultAsArray(sql,new RptSQLAdapter(objId));
		Long dbId = ZDBMetaDataAPI.getDBIdForView(objId,req);
		checkAndThrowValidConnIdWithDBID(connId, dbId, req);
		if(importProps[11].equals(connId)){
			return;
		}
		throw new ZDBException(ODATA_CONNID_OBJID_NOTMATCHED);
	}
	/**
	 * authCred here uses the full OAuth layout: 1 client id, 2 client secret, 3 request token URL,
	 * 4 authorization URL, 5 access token URL, 6 scope (an empty string when null), 7 access
	 * token, 8 token secret, 9 expiry (the NULL marker when null) and 10 header prefix. This
	 * differs from the four-slot credential array used for requests.
	 */
	public static void addODataOAuthDetails(Long connId,Object[] authCred) throws Exception{
		LOGGER.log(Level.INFO,"Adding OData OAuth details with connection id::"+connId);
		SQLQueryAPI.executeUpdate("ZDBSetODataOAuthProps",new Object[][]{{"CONNECTIONID",connId},{"CLIENTID",authCred[1]},{"CLIENTSECRET",authCred[2]},
				{"REQUESTTOKENURL",authCred[3]},{"AUTHORIZATIONURL",authCred[4]},{"ACCESSTOKENURL",authCred[5]},{"SCOPE",(authCred[6]==null ? "" : authCred[6])},
				{"ACCESSTOKEN",authCred[7]},{"ACCESSTOKENSECRET",authCred[8]},{"EXPIRYTIME",(authCred[9]==null ? TemplateAPI.NULL_OBJECT :authCred[9])},{"HEADERPREFIX",authCred[10]}},null,true);
	}

	/**
	 * Stores a refreshed access token and expiry for the connection; the request argument is not
	 * used.
	 */
	public static void updateODataAccessToken(ZDBRequest request, Long connId, String newAccessToken, Long newExpiry) throws Exception{
		String sql =SQLQueryAPI.getSQLString("ZDBUpdateODataOAuthAccessToken", 
				new Object[][]{{"CONNECTIONID",connId}, {"ACCESSTOKEN", newAccessToken}, {"EXPIRYTIME", newExpiry}});
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(connId));
	}

	/**
	 * Rewrites every stored field of the connection, encrypting URL, user name and password as
	 * addDataSource does, so later duplicate lookups compare like with like.
	 */
	public static void updateODataDatasource(Long connId, Long dbId, String odataURL, String userName, String password, int authType, String version, Long modifiedBy, Long modifiedTime) throws Exception{
		LOGGER.log(Level.INFO,"Updating OData datasource with connection id::"+connId +"by user::"+modifiedBy);
		String sql = SQLQueryAPI.getSQLString("ZRUpdateODataDataSource", new Object[][]{{"CONNECTIONID",connId}, {"DBID", dbId}, {"ODATAVERSION", version},
				{"AUTHENTICATIONTYPE", authType},{"MODIFIEDBY",modifiedBy},{"MODIFIEDTIME",modifiedTime},{"ENCRYPTED_ROOTURL",EARUtil.encrypt(odataURL)},
				{"ENCRYPTED_USERNAME",EARUtil.encrypt(userName)},{"ENCRYPTED_PASSWORD",EARUtil.encrypt(password)}});
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(connId));
	}
	/**
	 * Returns the connection ids of a database from column 1 of the result.
	 */
	public static ArrayList getODataDatasourcesList(Long dbId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZRGetODataDataSourceList", new Object[][]{{"DBID",dbId}});
		return SQLQueryAPI.getAsList(sql,1, new RptSQLAdapter(dbId));

	}
	
	/**
	 * Throws CONNECTION_NOT_EXIST for a missing row. Slots 2, 3 and 4 (root URL, user name,
	 * password) are decrypted in place. Other slots used in this class are 1 database id, 5
	 * version, 6 auth type, 11 failure count, 13 sync-now count and 14 last fetch time.
	 */
	public static Object[] getODataDataSourceDetails(Long connId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZRGetODataDataSourceDetails", new Object[][]{{"CONNECTIONID",connId} });
		Object[] connDetails = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(connId));
		if(connDetails==null){
			throw new ZDBException(CONNECTION_NOT_EXIST);
		}
		connDetails[2]=EARUtil.decrypt(connDetails[2]);
		connDetails[3]=EARUtil.decrypt(connDetails[3]);
		connDetails[4]=EARUtil.decrypt(connDetails[4]);
		return connDetails;
	}

	/**
	 * Returns the OAuth row with slots 1 to 10 in the order that addODataOAuthDetails writes and
	 * getOAuthDetAsJson reads; no value is decrypted here.
	 */
	public static Object[] getODataOAuthDetails(Long connId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZRGetODataOAuthDetails", new Object[][]{{"CONNECTIONID",connId} });
		Object[] connDetails = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(connId));
		if(connDetails == null){
			throw new ZDBException(CONNECTION_NOT_EXIST);
		}
		return connDetails;
	}

	/**
	 * Slot 2 of the decrypted details, the root URL, serves as the source name.
	 */
	public static String getODataSourceName(Long connId) throws Exception{
		Object[] odataSourceDet = getODataDataSourceDetails(connId);
		String name=null;
		name=(String)odataSourceDet[2];
		return name;
	}

	/**
	 * Decrypts slots 2 to 4 of every connection row of the database. CONNECTION_NOT_EXIST is
	 * thrown only when the query returns null, not when it returns an empty list.
	 */
	public static ArrayList getODataDataSourceDetailsOfDatabase(Long dbId) throws Exception{
		String sql=SQLQueryAPI.getSQLString("ZRGetODataDataSourceDetailsOfDatabase", new Object[][]{{"DBID", dbId}});
		ArrayList connDet = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
		if(connDet==null){
			throw new ZDBException(CONNECTION_NOT_EXIST);
		}
		for(int i =0;i<connDet.size();i++){
			Object[] conn = (Object[]) connDet.get(i);
			conn[2]=EARUtil.decrypt(conn[2]);
			conn[3]=EARUtil.decrypt(conn[3]);
			conn[4]=EARUtil.decrypt(conn[4]);
			connDet.set(i, conn);
		}
		return connDet;
	}
	/**
	 * Adds schedule details only when a schedule exists. These are the raw schedule slots, the
	 * warn-mail count, the schedule's timezone id (falling back to the user's when none is stored)
	 * and the short display name of that timezone.
	 */
	public static void fetchSyncDet(Long connId,JSONObject result, ZDBRequest req) throws Exception{
		Object[] scheduleDet=ZDBImportSchedule.getScheduleType(connId,"ODATA_IMP_SCHEDULE_DETAILS");
		JSONArray schDet = new JSONArray();
		if(scheduleDet != null){
			for(Object i : scheduleDet){
				schDet.put(i);
			}
			result.put("scheduleDetails",schDet );	
			String scheduleTimeZone = ZDBImportSchedule.getScheduleTimeZone(connId,"ODATA_IMP_SCHEDULE_DETAILS");
			if(scheduleTimeZone==null ){
				scheduleTimeZone=ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(req.getZUID(), req, true));
			}
			TimeZone sch_tz = TimeZone.getTimeZone(scheduleTimeZone);
			String displayTimeZone=sch_tz.getDisplayName(false,TimeZone.SHORT);
			Integer count=(Integer)getSchFailWarnMailCnt(connId);
			result.put("schWarnMailCount", count);
			result.put("scheduleTimeZone", scheduleTimeZone);
			result.put("displayTimeZone", displayTimeZone);
		}
	}
	/**
	 * Builds the connector summary for every connection of the database, stored in connectors
	 * under "odata_<connId>". Times are formatted in the schedule's timezone, or in the user's
	 * when no schedule exists, and each imported table becomes one entry of modarr. The table
	 * statuses are collected and passed, with the connection object, to
	 * ZRCloudDBAPI.setStatusAndStatusMsg.
	 */
	public static void getConnectorDetsforDB(Long dbId,JSONObject connectors, ZDBRequest req) throws Exception{
		ArrayList<Object[]> connectorsList=getODataDataSourceDetailsOfDatabase(dbId);
		for(Object[] connArr : connectorsList){
			JSONObject conn=new JSONObject();
			String helpLink=I18NAPI.getValForRequest(req, "zrpt.links.js.importhelp");
			conn.put("conndbid",(Long)connArr[0]);
			conn.put("dbid",dbId);
			conn.put("service","odata");
			// For basic auth (slot 6 is 1) with a non-empty user name, that name is appended in
			// parentheses, for example " (svcuser)".
			conn.put("connname",I18NAPI.g(req, "zrpt.databasedata.database.connection.name.odata")+(connArr[6].toString().equals("1") && !connArr[3].toString().isEmpty() ?" ("+connArr[3]+")": ""));
			conn.put("failurecount",(Integer)connArr[11]);
			conn.put("syncnowcount",(Integer)connArr[13]);
			conn.put("helplink",helpLink);
			conn.put("failurecount",(Integer)connArr[11]);
			conn.put("isODataSrc",true);
			conn.put("isauthreq",false);
			conn.put("isDisconnected",false);
			conn.put("ismodstatusreq",true);
			conn.put("hasextrainfo",true);
			// A "Not Applicable" next run time from the scheduler is shown as "-".
			String nextSchTime=ZDBSchedulerUtil.getNextScheduleTime("ODATA_IMP_SCHEDULE_DETAILS", connArr[0].toString(), req);
			if(nextSchTime.equals("Not Applicable"))
				nextSchTime="-";
			conn.put("nextschtime",nextSchTime);

			Object[] schdet = ZDBImportSchedule.getScheduleType((Long) connArr[0],"ODATA_IMP_SCHEDULE_DETAILS");
			String schType=null;

			String scheduleTimeZone=null;
			long zuId=req.getZUID();
			if(schdet != null){
				scheduleTimeZone = ZDBImportSchedule.getScheduleTimeZone((Long) connArr[0],"ODATA_IMP_SCHEDULE_DETAILS");
				if(scheduleTimeZone==null ){
					scheduleTimeZone=ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
				}
				TimeZone sch_tz = TimeZone.getTimeZone(scheduleTimeZone);
				String displayTimeZone=sch_tz.getDisplayName(false,TimeZone.SHORT);
				schType =  ZDBImportSchedule.getSchedulerName(schdet,req,displayTimeZone);
			}
			else{
				String userTimeZone=ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
				scheduleTimeZone=userTimeZone;
				schType =  I18NAPI.getValForRequest(req, "zrpt.common.pricing.backup.js.not_sch");

			}
			conn.put("timezone", scheduleTimeZone);
			conn.put("schtype",schType);
			conn.put("issyncnowavbl",true);
			conn.put("delconn",true);
			// Matches the limit of five runs enforced in connectorSyncNow.
			conn.put("maxsyncnowcount",5);
			conn.put("isretryinitavbl",true);
			conn.put("isdailysch",true);
			conn.put("issuperadmin",ZDBSecurityAPI.isDBOwnerAndNotDBAdmin(dbId,req));
			conn.put("istimezonereq",false);
			conn.put("iscleanupavbl",false);
			conn.put("isconncleanupallowed",false);
			Long lastFetch = (Long) connArr[14];
			String dbLastFetchTime = null;
			if(lastFetch != null){
				Date d = new Date(lastFetch);
				dbLastFetchTime = ConnectorUtil.getDateTimeStrWithTimeZone(d, scheduleTimeZone);
			}
			else{
				dbLastFetchTime="-";
			}
			conn.put("lastfetchtime",dbLastFetchTime);

			conn.put("issubnameavbl",true);
			conn.put("storedconnname",connArr[2].toString());
			conn.put("connnamemsg",I18NAPI.g(req, "zrpt.databasedata.database.name.odata"));
			conn.put("isModSyncNeeded",true);
			conn.put("isModSummaryNeeded",true);
			conn.put("modEditNeeded",true);
			ArrayList<Object[]> tableDet = getTableDetForConnector((Long)connArr[0]);

			DateFormat df = DateFormat.getDateTimeInstance();
			JSONArray arr = new JSONArray();
			List status= new ArrayList();
			for(Object[] mod : tableDet){
				JSONObject modObj= new JSONObject();
				modObj.put("modname",(String)mod[1]);
				String srcTblName = (String)mod[2];
				// A '?' marks a custom query rather than a plain entity set. For example,
				// Orders?$top=10 is shown as Orders followed by the custom-query label in
				// parentheses.
				int index = srcTblName.indexOf('?');
				if(index!=-1)
					srcTblName = srcTblName.substring(0,index)+" ("+I18NAPI.g(req,"zrpt.databasedata.selecttable.customquery")+")";
				modObj.put("modsrcname",srcTblName);
				Long tablLastFetch = (Long)mod[3];
				String tablLastFetchStr = null;
				if(tablLastFetch==null)
					tablLastFetchStr = "-";
				else{
					Date d1 = new Date((((Long)mod[3]).longValue()));
					tablLastFetchStr = ConnectorUtil.getDateTimeStrWithTimeZone(d1, scheduleTimeZone);
				}
				modObj.put("modlftime",tablLastFetchStr);
				// Slot 4 is the numeric sync status. It serves both as an index into
				// MODSTATUSMESSAGE and as one input for the connection's overall status.
				modObj.put("modstatus",I18NAPI.g(req,MODSTATUSMESSAGE.get(((Integer)mod[4]).intValue())));
				status.add((Integer)mod[4]);
				modObj.put("objId",mod[0].toString());
				arr.put(modObj);
			}
			conn.put("modarr",arr);
			conn.put("status", 3);
			conn.put("statusstr",I18NAPI.g(req,"zrpt.importutil.sch.notapplicable"));
			conn.put("isSyncNowAllowed", false);
			ZRCloudDBAPI.setStatusAndStatusMsg(conn,status,req);
			connectors.put("odata_"+(Long)connArr[0],conn);
		}
	}
	/**
	 * Fetches one entity set as a 2.0 JSON feed. The entity set name is the URL part after rootURL
	 * with any query and any trailing slash removed; for example, root .../svc/ and
	 * .../svc/Products?$top=10 give Products. Metadata is read first because the feed reader takes
	 * that entity set's definition.
	 */
	static ODataFeed readTable(String serviceUrl, String rootURL, Object[] authCred) throws IOException, ODataException, EntityProviderException {
		String usedFormat = "application/json";
		Edm edm = readEdm(rootURL, authCred);
		EdmEntityContainer entityContainer = edm.getDefaultEntityContainer();
		String EPath = serviceUrl.substring(rootURL.length());
		String tbl = EPath.indexOf('?') != -1 ? EPath.substring(0, EPath.indexOf("?")) : EPath;
		if(tbl.endsWith("/")){
			tbl = tbl.substring(0, tbl.length()-1);
		}
		InputStream content = execute(serviceUrl, usedFormat, "GET", authCred);
		return EntityProvider.readFeed(usedFormat, entityContainer.getEntitySet(tbl), content, EntityProviderReadProperties.init().build());
	}
	
	/**
	 * Creates a temp CSV in the imported-file directory, named by the user id followed by the
	 * current millis.
	 */
	public static File getFileObj(Long zuId)throws Exception {
		File fileObj=null;
		String compFileName = String.valueOf(zuId)+System.currentTimeMillis();
		fileObj=ZDBFileUtil.createTempFile(compFileName, ".csv", ZDBImportUtil.IMPORTED_FILE_DIR);
		return fileObj;
	}
	
	/**
	 * Batch files are named prefix_batchno_ plus whatever createTempFile adds, in the OData file
	 * directory. The prefix must be a String because it is cast.
	 */
	public static File getFileObj(Object prefix,int batchno)throws Exception {
		File fileObj=null;
		String compFileName = (String)prefix+"_"+batchno+"_";
		fileObj=ZDBFileUtil.createTempFile(compFileName, ".csv", ODataConstants.ODATA_FILE_DIR);
		return fileObj;
	}
	
	
	/**
	 * A null isColumnChkNeeded is treated as false, and connId is not passed on.
	 */
	public static void fetchSampleData(Long connId, String odataURL, String rootURL, String version, Object[] authCred, File odataFileDirObj, Boolean isColumnChkNeeded, String viewName, ZDBRequest req) throws Exception {
		fetchSampleData(odataURL, rootURL, version, authCred, odataFileDirObj, Boolean.TRUE.equals(isColumnChkNeeded), viewName, req);
	}
	
	/**
	 * Writes up to 51 sample rows of the entity set at hostName into odataFileDirObj on a
	 * WriteData thread, waiting up to odata.file.write.timeout ms. Version "2.0" reads a JSON
	 * feed, and every other value, not only "4.0", goes through the 4.0 client. A malformed URL
	 * becomes ODATA_URL_NOT_VALID.
	 */
	public static void fetchSampleData(String hostName,String rootURL,String version, Object[] authCred, File odataFileDirObj, boolean isColumnChkNeeded, String viewName, ZDBRequest req) throws Exception {
		URL odataURL = null;
		List<ODataEntry> entries = null;
		WriteData wd = null;
		try{
			odataURL = new URL(hostName);
		}
		catch(MalformedURLException ex){
			throw new ZDBException(ODATA_URL_NOT_VALID);		
		}
		try{
			if("2.0".equals(version)){
				ODataFeed feed = readTable(odataURL.toString(), rootURL, authCred);
				// An empty 2.0 feed leaves entries null, so sample writes neither a header nor
				// rows and the file stays empty.
				if(!feed.getEntries().isEmpty()){
					entries = feed.getEntries();
				}
				wd = new WriteData(odataFileDirObj, odataURL.toString(), rootURL, entries, true, isColumnChkNeeded, viewName, req,authCred,"2.0");
			}
			else{
				 ClientEntitySetIterator<ClientEntitySet,ClientEntity> entity= readTableV4(odataURL.toString(),authCred);
				 wd = new WriteData(odataFileDirObj, odataURL.toString(), entity, true, isColumnChkNeeded, viewName, req,authCred,"4.0");
			}
		}
		catch(ODataClientErrorException ex){
			// A 401 from the server means missing credentials when neither user name nor password
			// is set, and wrong credentials otherwise; other client errors propagate unchanged.
			String code = ex.getODataError().getCode();
			if("401".equals(code)){
				if((authCred == null )||((authCred[1] == null || authCred[1].toString().isEmpty()) && (authCred[2] == null || authCred[2].toString().isEmpty()))){
					throw new ZDBException(URL_REQUIRES_AUTHENTICATION);
				}
				else{
					throw new ZDBException(INVALID_ODATA_USERNAME_PASSWORD);	
				}
			}
			else {
				throw ex;
			}
			
		}
		catch(ODataServerErrorException ex){
			// Server-side errors from the 4.0 client are reported as INVALID_ODATA_URL.
			ex.getMessage();
			throw new ZDBException(INVALID_ODATA_URL);
		}
		catch(Exception ex){
			throw ex;
		}
		Thread t = null;
		// Uses the same monitor handshake as batchFilesAndImport: the worker's notify cannot
		// happen before wait releases wd's monitor.
		synchronized (wd)
		{
			t = new Thread(wd);
			long fileWriteTimeout = Long.parseLong(ZDBUserProps.getUserProp("odata.file.write.timeout", req, ZDBImportUtil.getImportZuid(req), ZDBGlobalSettings.get("odata.file.write.timeout")));
			t.start();
			wd.wait(fileWriteTimeout);
		}
		// A timeout with no recorded exception is reported as DATA_FETCH_SCHEDULE_TIMEOUT_ERROR.
		// Otherwise the worker's own exception, such as a column-limit error from writeColumnName,
		// is rethrown here.
		if(!wd.isCompleted){
			if(wd.exception==null){
				throw new ZDBException(DATA_FETCH_SCHEDULE_TIMEOUT_ERROR, new Object[]{wd.hm.get("SUPPORT_MAID_ID")}, null);
			}
			else{
				throw wd.exception;
			}
		}
	}	
	
	 /**
	  * Writes the header row after checking the column limit. The base limit MAX_COLUMN_COUNT may
	  * be exceeded only up to the per-user limit. With, say, a base of 200 and a user limit of
	  * 250, 220 columns pass and 260 throw NUMBER_OF_FIELDS_EXCEEDS_SIZE. When isColumnChkNeeded
	  * is false, no limit applies.
	  */
	 private static void writeColumnName(Map<String, Object> hm, CSVPrinter csvPrinter, String[] colLables, Boolean isColumnChkNeeded,String viewName) throws SQLException,Exception {
			int colCount = colLables.length;
			int maxColCnt= (Integer)hm.get("MAX_COLUMN_COUNT");
			if(isColumnChkNeeded && (colCount > maxColCnt)){
				maxColCnt=(Integer)hm.get("MAX_COLUMN_COUNT_FOR_USR");
				if(colCount > maxColCnt){
					throw new ZDBException( ZDBImportErrorCodes.NUMBER_OF_FIELDS_EXCEEDS_SIZE, new Object[] {maxColCnt,colCount,hm.get("SUPPORT_MAID_ID")},null,viewName);
				}
			}	

			for (int i = 0; i < colCount; i++) {
						csvPrinter.print(colLables[i]);
					}
					csvPrinter.println();
		}
	 /**
	  * Prints one 2.0 row. colTypes is indexed by position in the properties map, so it must
	  * follow the same ordering as getColLables. DateTime values are Calendars printed as
	  * dd/MM/yyyy HH:mm:ss, the DATEFORMAT every params builder sets. Time values use the JVM's
	  * default time format, and null prints as an empty field.
	  */
	 private static void writeRecordInFile(String[] colTypes, CSVPrinter csvPrinter, Set<Map.Entry<String, Object>> entries) throws Exception{
		 Object obj=null;
		 int i=0;
		 for(Map.Entry<String, Object> entry : entries){
			 obj = entry.getValue();
			 if(obj != null){
				 if(colTypes[i].equals("DateTime") && !obj.toString().isEmpty()){
					 Calendar cal=(Calendar)obj;
					 obj=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(cal.getTime());
				 }
				 else if(colTypes[i].equals("Time") && !obj.toString().isEmpty()){
					 Calendar cal=(Calendar)obj;
					 obj=SimpleDateFormat.getTimeInstance().format(cal.getTime());
				 }
			 }
			csvPrinter.print(obj == null ? "" : obj.toString());
			++i;
		 }
	 }
	 
	 
	 /**
	  * Prints one 4.0 row only when its property count equals the number of column types;
	  * otherwise no field is printed. Date and DateTimeOffset become dd/MM/yyyy HH:mm:ss, and a
	  * collection is joined with ", ", so [a, b, c] gives "a, b, c". An enum prints its value, and
	  * anything else prints its toString.
	  */
	 private static void writeRecordInFileV4(String[] colTypes, CSVPrinter csvPrinter, List<ClientProperty> entries) throws Exception{
		 Object obj=null;
		 int i=0;
		 if(colTypes.length == entries.size()){
			 for(ClientProperty entry : entries){
				 obj = entry.getValue();
				 if(obj != null){
					 if(colTypes[i].equals("Date") && !obj.toString().isEmpty()){
						 java.sql.Date cal=(java.sql.Date)entry.getValue().asPrimitive().toCastValue(java.sql.Date.class);
						 obj=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(cal.getTime());
					 }
					 else if(colTypes[i].equals("DateTimeOffset") && !obj.toString().isEmpty()){
						 java.sql.Timestamp ts = (Timestamp) (entry.getValue().asPrimitive().toCastValue(java.sql.Timestamp.class));
						 obj = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(ts);
					 }
					 else if(colTypes[i].equals("Collection") && !obj.toString().isEmpty()){
						 ClientCollectionValue ccv = (ClientCollectionValue)obj;
						 Collection<String> coll = ccv.asJavaCollection();
						 Iterator iter = coll.iterator();
						 String values = "";
						 boolean comma_flag = false;
						 // comma_flag puts the separator before every element except the first.
						 while( iter.hasNext() ) {
                             if( comma_flag ) {
                                 values += ", ";
                             } else {
                                 comma_flag = true;
                             }
                             values += iter.next();
						 }
						 obj = values;
					 }
					 else if(colTypes[i].equals("Enum") && !obj.toString().isEmpty()){
						 ClientEnumValue cev = (ClientEnumValue)obj;
						 obj = cev != null ? cev.getValue() : "";
					 }
				 }
				 csvPrinter.print(obj == null ? "" : obj.toString());
				 ++i;
			 }	 
		 }
	 }
	 
	 /**
	  * Sets sync status 1 for the table given under OBJID in hm.
	  */
	 public static void importStartListener(HashMap hm) throws Exception{
		updateZRODataSyncDetailsTable((Long)hm.get("OBJID"),1);
	 }
	 /**
	  * Writes the SYNCSTATUS from hm, with now as the last fetch time. hm must hold an Integer
	  * under SYNCSTATUS or the unboxing fails.
	  */
	 public static void importEndListener(HashMap hm) throws Exception{
		 updateZRODataSyncDetailsTable(null,(Long)hm.get("OBJID"),(Integer)hm.get("SYNCSTATUS"),System.currentTimeMillis());
	 }
	 public static void updateSchFailWarnMailCnt(Long connId,int count) throws Exception{
		 SQLQueryAPI.executeUpdate("ZDBUpdateODataSchFailWarnMailCnt", new Object[][]{{"SCHEDULEFAILUREWARNMAILCOUNT",count},{"CONNECTIONID",connId}}, new RptSQLAdapter(connId));
	 }
	 /**
	  * Returns the raw value; fetchSyncDet casts it to Integer.
	  */
	 public static Object getSchFailWarnMailCnt(Long connId) throws Exception{
		 String sql = SQLQueryAPI.getSQLString("ZDBGetODataSchFailWarnMailCnt", new Object[][]{{"CONNECTIONID",connId}});
		 return SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(connId));
	 }
	 /**
	  * Goes through String.valueOf, so Long, Integer and numeric strings from settings all parse;
	  * a null becomes "null" and throws NumberFormatException.
	  */
	 private static long getObjectAsLong(Object obj)
	 {
		 String valAsStr=String.valueOf(obj);
		 return Long.parseLong(valAsStr);
	 }
	 
	 /**
	  * Builds the CSV reading config that matches how WriteData writes its files: comma delimiter,
	  * double quote, comments disabled and a header row. TABLECONFIG is copied onto the request
	  * because extractTableSchemaDetails takes only the request.
	  */
	 private static ImportConfig constructImportConfig(JSONObject params,ZDBRequest req) throws Exception {
		 ImportConfig ic = new ImportConfig();
		 ic.delimChar=',';
		 ic.quoteChar='"';
		 ic.commentChar='\0';
		 ic.headerPresent = true;
		 ic.separators[0] = ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL[0];
		 ic.separators[1] = ZDBMetaDataConstants.DECIMAL_SEP_SYMBOL[0];
		 if(params.has("TABLECONFIG") && params.getString("TABLECONFIG") != null){
				req.setAttribute("TABLECONFIG", params.getString("TABLECONFIG"));
				ic.extractTableSchemaDetails(req);
		 }
		 if(params.has("DATEFORMAT") && params.getString("DATEFORMAT") != null){
			 ic.dateFormat = params.getString("DATEFORMAT");
		 }
		 // ONIMPERROR must be stored as an Integer in params; any other number type fails the
		 // cast.
		 ic.onImError = (Integer)params.get("ONIMPERROR");	
		 return ic;
	 }

	 /**
	  * Creates a new table from a server-side CSV. The schema is either detected from the file or
	  * read from request details, then the table is created, the file is imported, and the table
	  * is added to the database's default folder. The new object id is taken from the first
	  * ZDBDBObject value of the created details.
	  */
	 public static Long createEmptyTableWithCSV(Long dbId, String tableName, String filename, String dateFormat, int onFormatError, boolean autoIdentify, ZDBRequest req) throws Exception {
		 ImportConfig ic = new ImportConfig();
		 ic.fileNameInServer = filename;
		 ic.delimChar=',';
		 ic.quoteChar='"';
		 ic.commentChar='\0';
		 ic.dateFormat= dateFormat;
		 ic.onImError=onFormatError;
		 ic.getFilePath(req);

		 /* Set Location. */ 
		 req.setAttribute("LOCATION", "CLOUDDATABASE");
		 if(autoIdentify){
			 ic.identifyTableSchema(false, null, req);
		 }
		 else{
			 ic.extractTableSchemaDetails(req);
		 }

		 ArrayList<Integer> invalidCols=new ArrayList<Integer>();
		 DataObject tableDetails=new WritableDataObject();
		 int sampleViewStatus = ZDBAutoGenUtil.getSampleViewStatus(false, req);
		 ImportDataController.createTableDetails(tableDetails, ic, tableName, dbId, invalidCols,"",req,sampleViewStatus);
		 Long objid=(Long)tableDetails.getFirstValue("ZDBDBObject",1);

		 StringBuilder enterData=null;
		 ImportResult ir=null;
		 ir=ImportDataController.importData(req,tableDetails, ic, false,enterData,false);

		 Object[] ob=ListDBObjectsController.getDefaultFolderInfo(dbId);
		 Object folderId=ob[0];
		 ImportDataController.addViewToFolder(req, folderId, objid);

		 return objid;
	 }
	 /**
	  * Builds the upload property map. FIRSTROWISFIELDS is true because every CSV written here
	  * starts with a header row, and on-premise builds store the comment character as an empty
	  * string instead of the NUL char. MATCHINGCOLS, a comma-separated list of names, becomes a
	  * String array, so "Id,Email" gives [Id, Email].
	  */
	 private static HashMap constructHashMap(JSONObject params,ZDBRequest req) throws Exception{
		 HashMap hm = new HashMap();
		 hm.put("FILETYPE", "CSV");
		 hm.put("LOCATION", "CLOUDDATABASE");
		 hm.put("ZDBFILENAME", "DATABASEDATA");
		 hm.put("ZDBEXIMPORTTYPE", params.getString("SCHEDULEIMPORTTYPE"));		 
		 hm.put("FIRSTROWISFIELDS", true);
		 if(params.has("DATEFORMAT") && params.getString("DATEFORMAT") != null){
			 hm.put("ZOHO_DATE_FORMAT", params.getString("DATEFORMAT"));
		 }
		 hm.put("ZOHO_DELIMITER", 0);
		 hm.put("ZOHO_QUOTED", 2);
		 hm.put("ZOHO_SKIPTOP", 0);
		 hm.put("ZOHO_COMMENTCHAR",'\0');
		 if(ZDBUtil.IS_ONPREMISE_BUILD){
			 hm.put("ZOHO_COMMENTCHAR", "");
		 }
		 hm.put("ZOHO_THOUSAND_SEP",0);
		 hm.put("ZOHO_DECIMAL_SEP",0);
		 if(params.has("CANADDNEWCOLUMN") && params.getString("CANADDNEWCOLUMN") != null){
			 hm.put("CANADDNEWCOLUMN",params.get("CANADDNEWCOLUMN"));
		 }
		 if(params.has("MATCHINGCOLS") && params.get("MATCHINGCOLS") != null && params.get("MATCHINGCOLS") != ""){
			 String[] matchColsArr = params.getString("MATCHINGCOLS").split(",");
			 hm.put("ZOHO_MATCHING_COLUMNS",matchColsArr);
		 }
		 hm.put("ZOHO_ONIMPORTERROR", params.get("ONIMPERROR"));		
		 hm.put("CONNECTIONID", params.get("CONNECTIONID"));
		 hm.put("ONPREMISEQUERYTYPE", params.get("DATAFETCHTYPE"));
		 return hm;
	 }
	 /**
	  * Rebuilds a request credential from the stored connection and lists its entity set names
	  * through the 2.0 or 4.0 metadata reader, depending on the stored version. For auth type 0
	  * the credential stays null, so no Authorization header is sent.
	  */
	 public static List<String> getODataTableNamesAsList(Long connId) throws Exception
	 {
		 try{
			 Object[] connDetails = getODataDataSourceDetails(connId);
			 Object[] authCred =null;
			 int authType=(Integer)connDetails[6];
			 if(authType != 0){
				 // Only four slots are needed: the request code reads slot 0 for the type, slots 1
				 // and 2 for basic credentials and slot 3 for a prebuilt header.
				 authCred = new Object[4];
					authCred[0]= authType;
					if(authType==1){
						authCred[1]=connDetails[3];
						authCred[2]=connDetails[4];
					}	
					else {
						 Object[] authDet = getODataOAuthDetails(connId);
						 String accessToken=(String)authDet[7];
						 if(authType == 2){
						 Map<String, String> oauthHeader = new TreeMap<String, String>();
							// For OAuth 1, the signing key is the URL-encoded client secret and
							// token secret joined by '&'. The header is built from the client id,
							// the access token and the stored header prefix.
							String keyString = URLEncoder.encode(authDet[2].toString(), "UTF-8")+"&"+URLEncoder.encode(authDet[8].toString(), "UTF-8");
							 ZRWebOAuthUtil.addAllRequestParams(oauthHeader,null,keyString,authDet[2].toString(),"GET",null,authDet[1].toString(),accessToken);
							 authCred[3] = ZRWebOAuthUtil.getOAuthHeader(oauthHeader,(String)authDet[10]);
						 }
						 else{
							// For OAuth 2, the header is the stored prefix plus a space, or
							// "Bearer " when the prefix is empty, followed by the token; prefix
							// "Token" and token t1 give "Token t1".
							authCred[3] = ((authDet[10].toString().isEmpty() ? "Bearer " : (authDet[10]+" ")))+accessToken; 
						}
					}
			 }	
			 if("2.0".equals(connDetails[5].toString())) {
				 return getODataTableNamesAsList((String) connDetails[2], authCred);
			 }else{
				 return getODataTableNamesV4AsList((String) connDetails[2], authCred); 
			 }
		 }
		 catch (Exception e){
			 throw e;
		 }
	 }
	 /**
	  * Reads the 2.0 metadata at odataURL/$metadata and returns the names of the default
	  * container's entity sets, in the order the container lists them.
	  */
	 public static List<String> getODataTableNamesAsList(String odataURL , Object[] authCred) throws Exception
	 {
		 List<String> tblNames = new ArrayList<>();
		 Edm edm = readEdm(odataURL, authCred);
		 EdmEntityContainer entityContainer = edm.getDefaultEntityContainer();
		 for(EdmEntitySet es:entityContainer.getEntitySets())
		 {
			 tblNames.add(es.getName());
		 }
		 return tblNames;	
	 }

	 /**
	  * Returns true when the query finds a connection id for dbId, i.e. when the database has an
	  * OData connection.
	  */
	 public static boolean isOData(Long dbId,ZDBRequest req) throws Exception{
		ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
		String sql = SQLQueryAPI.getSQLString("ZRIsODataDB", new Object[][] { { "DBID", dbId } });
		Object connId = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(dbId));
		return (connId != null);
	}
     /**
      * Buffers the whole response, so execute can disconnect and close the network stream while
      * its caller still reads the data.
      */
     private static InputStream logRawContent(final InputStream content) throws IOException {
        byte[] buffer = streamToArray(content);
        return new ByteArrayInputStream(buffer);
    }

     /**
      * Reads in 8 KB chunks and grows the result by copying on every read. For example, 20000
      * bytes read as 8192, 8192 and 3616 give arrays of 8192, 16384 and 20000 bytes. It stops when
      * read returns -1 and closes the source stream.
      */
     private static byte[] streamToArray(final InputStream stream) throws IOException {

        byte[] result = new byte[0];
        byte[] tmp = new byte[8192];
        int readCount = stream.read(tmp);
        while (readCount >= 0) {
            byte[] innerTmp = new byte[result.length + readCount];
            System.arraycopy(result, 0, innerTmp, 0, result.length);
            System.arraycopy(tmp, 0, innerTmp, result.length, readCount);
            result = innerTmp;
            readCount = stream.read(tmp);
        }
        stream.close();
        return result;
    }
	/**
	 * Sends one request and returns the full body as an in-memory stream. An unknown host maps to
	 * INVALID_ODATA_URL and a refused connection to error 18037. A 401 maps to
	 * URL_REQUIRES_AUTHENTICATION when authCred has neither user name nor password, and to
	 * INVALID_ODATA_USERNAME_PASSWORD otherwise. Anything else maps to INVALID_ODATA_URL.
	 */
	public static InputStream execute(String relativeUri, final String contentType,
            final String httpMethod,Object[] authCred) throws IOException {
        InputStream content = null;
        HttpURLConnection connection = null;
        try {
            connection = initializeConnection(relativeUri, contentType,
                    httpMethod, authCred);
            connection.connect();
            content = connection.getInputStream();
            content = logRawContent(content);
        } 
        catch (UnknownHostException ex){
        	throw new ZDBException(INVALID_ODATA_URL);
        }
        catch (ConnectException ex) {
			throw new ZDBException(new ZDBErrorCode(18037, "Not a Valid OData URL", "zrpt.url.connection.valid.odataurl", 400));
        } catch (Exception ex){
        	if (connection != null && connection.getResponseCode() == 401){
        		if((authCred == null )||((authCred[1] == null || authCred[1].toString().isEmpty()) && (authCred[2] == null || authCred[2].toString().isEmpty()))){
					throw new ZDBException(URL_REQUIRES_AUTHENTICATION);
				}
				else{
					throw new ZDBException(INVALID_ODATA_USERNAME_PASSWORD);	
				}
			}
			else{
				throw new ZDBException(INVALID_ODATA_URL);		
			}
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // On success content is the ByteArrayInputStream from logRawContent, whose close has
            // no effect, so the returned stream is still readable.
            if (content != null) {
                content.close();
            }
        }
        return content;

    }
	public static Edm readEdm(String odataURL, Object[] authCred) throws IOException, ODataException, EntityProviderException {
		InputStream content = execute(odataURL+"/$metadata", "application/xml", "GET", authCred);
		return EntityProvider.readMetadata(content, false); // de-serialize xml file to Server Side Edm object
	}
	 /**
	  * Sets the Authorization header from authCred: type 1 sends Basic with base64 of
	  * user:password, and types 2 and 3 send the prebuilt header in slot 3. A null authCred or
	  * type 0 sends none. The Accept header asks for contentType.
	  */
	 private static HttpURLConnection initializeConnection(String absolutUri,
	            final String contentType, final String httpMethod,Object[] authCred) throws Exception {
	        URL url = new URL(absolutUri);
	        HttpURLConnection connection = (HttpURLConnection) url
	                .openConnection();
	        if (authCred != null){
	        	int authType=(Integer)authCred[0];
				if(authType == 1){
		        	String rawCred=authCred[1]+":"+authCred[2]; // userName:password
		        	String basicAuth="Basic "+Base64.encodeBase64String(rawCred.getBytes());
		        	connection.setRequestProperty("Authorization", basicAuth);
				}
				else if(authType == 2){
		        	connection.setRequestProperty("Authorization", authCred[3].toString());
				}
				else if(authType == 3){
		        	connection.setRequestProperty("Authorization", authCred[3].toString());
				}
	        }
	        connection.setRequestMethod(httpMethod);
	        connection.setRequestProperty("Accept", contentType); 
	        return connection;
	    }
	/**
	 * Fetches the 4.0 metadata through the client library, with the same header rules as
	 * initializeConnection. A 401, whether seen on the response or on an
	 * ODataClientErrorException, becomes INVALID_ODATA_USERNAME_PASSWORD, and any other exception
	 * becomes INVALID_ODATA_URL. An Error is rethrown unless the response already showed 401.
	 */
	private static org.apache.olingo.commons.api.edm.Edm readEdmV4(String odataURL, Object[] authCred) {
		ODataRetrieveResponse<org.apache.olingo.commons.api.edm.Edm> response=null;
		try{
	        ODataClient odataClient = new ODataClientImpl();
			EdmMetadataRequest request = odataClient.getRetrieveRequestFactory().getMetadataRequest(odataURL);
			if (authCred != null){
				int authType=(Integer)authCred[0];
				if(authType == 1){
		        	String rawCred=authCred[1]+":"+authCred[2]; // userName:password
		        	String myCred = Base64.encodeBase64String(rawCred.getBytes());
		        	request.addCustomHeader("Authorization", "Basic " + myCred);

				}
				else if(authType == 2){
					request.addCustomHeader("Authorization", authCred[3].toString());
				}
				else if(authType == 3){
					request.addCustomHeader("Authorization", authCred[3].toString());
				}
			}	
			response = request.execute();
			return response.getBody();
		}
		catch (Error err){
			if(response != null && response.getStatusCode() == 401){
				throw new ZDBException(INVALID_ODATA_USERNAME_PASSWORD);
			}
			else
				throw err;
		}
		catch (Exception ex){
			ex.getMessage();
			if((response != null && response.getStatusCode() == 401) || (ex instanceof ODataClientErrorException && ((ODataClientErrorException) ex).getStatusLine().getStatusCode() == 401)){
				throw new ZDBException(INVALID_ODATA_USERNAME_PASSWORD);
			}
			else throw new ZDBException(INVALID_ODATA_URL);
		}
	}
	/**
	 * URL-encodes the value of each query parameter in place; for example, $filter=Price gt 10
	 * becomes $filter=Price+gt+10. Every '&'-separated part must contain '=', or substring throws
	 * StringIndexOutOfBoundsException. A URL without a query is returned unchanged.
	 */
	private static String encodeParam(String odataURL) throws MalformedURLException, UnsupportedEncodingException {
		URL tempUrl=new URL(odataURL);
        String queryURL = tempUrl.getQuery();
        if(queryURL !=null && !queryURL.isEmpty()){
        	String[] queries = tempUrl.getQuery().split("&");
        	for(String query : queries){
				if(query!=null){
					String key = query.substring(0,query.indexOf("="));
					String value= query.substring(query.indexOf("=")+1);
					// replace changes every occurrence of the key=value text in the whole URL, not
					// only the one inside the query.
					odataURL = odataURL.replace(key+"="+value, key+"="+URLEncoder.encode(value,"UTF-8"));
				}
			}
        }
        return odataURL;
	}

	/**
	 * Builds a 4.0 entity-set request on the encoded URL, with the same Authorization rules as
	 * initializeConnection, and returns the library's entity iterator from the response body.
	 */
	private static ClientEntitySetIterator readTableV4(String odataURL, Object[] authCred) throws MalformedURLException, UnsupportedEncodingException{
		ODataClient odataClient = new ODataClientImpl();
		URI customersUri=null;
		customersUri = odataClient.newURIBuilder(encodeParam(odataURL)).build();	
		ODataEntitySetIteratorRequest<ClientEntitySet, ClientEntity> req = odataClient.getRetrieveRequestFactory().getEntitySetIteratorRequest(customersUri);
		if (authCred != null){
        	int authType=(Integer)authCred[0];
			if(authType == 1){
	        	String rawCred=authCred[1]+":"+authCred[2]; // userName:password
	        	String myCred = Base64.encodeBase64String(rawCred.getBytes());
	        	req.addCustomHeader("Authorization", "Basic " + myCred);

			}
			else if(authType == 2){
				req.addCustomHeader("Authorization", authCred[3].toString());
			}
			else if(authType == 3){
				req.addCustomHeader("Authorization", authCred[3].toString());
			}
		}
		ODataRetrieveResponse<ClientEntitySetIterator<ClientEntitySet, ClientEntity>> response = req.execute();
		return response.getBody();
	}
	/**
	 * Reads the first entity only and returns its number of properties.
	 */
	private static int getColCountFromV4URL(String serviceURL, Object[] authCred) throws MalformedURLException, UnsupportedEncodingException {
		ClientEntity cp = readTableV4(serviceURL, authCred).next(); 
		return cp.getProperties().size();
	}
	/**
	 * Column labels are the property names of one entity, in the order the entity lists them.
	 */
	private static String[] getColLablesV4(List<ClientProperty> prop) {
		String[] colNames = new String[prop.size()];
		int i=0;
		for(ClientProperty colname : prop){
			colNames[i++]=colname.getName();
		}
		return colNames;
	}
	/**
	 * Labels each column from a sample entity: Collection, Complex or Enum for those kinds, and
	 * otherwise the primitive type name, such as Date or DateTimeOffset, that writeRecordInFileV4
	 * checks. "String" is the fallback when the typed view is null.
	 */
	private static String[] getColumnTypesV4(List<ClientProperty> prop) {
		String[] colType = new String[prop.size()];
		int i=0;
		for(ClientProperty colname : prop){
			ClientValue cv = colname.getValue();
			if(cv.isCollection()){
				 ClientCollectionValue ccv= cv.asCollection();
				 colType[i++] = ccv != null ? "Collection" : "String"; 
			}
			else if(cv.isComplex()){
				ClientComplexValue ccx=cv.asComplex();
				colType[i++] = ccx != null ? "Complex" : "String"; 
			}
			else if(cv.isEnum()){
				ClientEnumValue cev=cv.asEnum();
				colType[i++] = cev != null ? "Enum" : "String"; 
			}
			else{
				ClientPrimitiveValue cpv = cv.asPrimitive();	
				colType[i++] = cpv != null ? cpv.asPrimitive().getType().getName() : "String";
			}
		}
		return colType;
	}
	/**
	 * Lists the names of the entity sets in the 4.0 metadata's entity container.
	 */
	public static List<String> getODataTableNamesV4AsList(String odataURL, Object[] authCred) throws Exception
	 {
		 List<String> tblNames = new ArrayList<>();
		 org.apache.olingo.commons.api.edm.Edm edm = readEdmV4(odataURL, authCred);
		 List<org.apache.olingo.commons.api.edm.EdmEntitySet> en =edm.getEntityContainer().getEntitySets();
		 for(org.apache.olingo.commons.api.edm.EdmEntitySet tbl : en)
		 {
			 tblNames.add(tbl.getName());
		 }
		 return tblNames;	
	 }
	// Walks the URL path upwards until a metadata document is found; tries 4.0 first, then 2.0
	static JSONObject getRootURL(String odataURL, Object[] authCred, String odataVersion) throws MalformedURLException { 
		// The part after the host is shortened one path segment at a time, so /a/b/T is tried as
		// /a/b/T, /a/b/, /a/ and finally /. The first metadata document found stops the walk.
		// Failures whose message names the authentication errors are rethrown at once; all other
		// failures just move the walk one level up.
		URL url = new URL(odataURL);
		String host = url.getHost();
		int start = odataURL.indexOf(host)+host.length();
		String mURL = odataURL.substring(0,start);
		String sub = odataURL.substring(start,odataURL.length());
		boolean matched = false;
		// A null odataVersion means 4.0 is tried first and, if no level matches, the whole walk is
		// repeated once with 2.0; an explicit version is never retried.
		String version = (odataVersion==null ? "4.0": odataVersion); // default 4
		String eURL = null;
		do{ 
			eURL = mURL.concat(sub);
			try
			{
				if(version.equals("4.0")){
					org.apache.olingo.commons.api.edm.Edm edm = readEdmV4(eURL, authCred);
					List<org.apache.olingo.commons.api.edm.EdmEntitySet> en= edm.getEntityContainer().getEntitySets();
					matched = (en != null);

				}
				else{
					Edm edm = readEdm(eURL, authCred);
					EdmEntityContainer entityContainer = edm.getDefaultEntityContainer();
					matched = (entityContainer.getEntitySets() != null);
				}
			}
			catch (Error er){
				matched = false;
			}
			catch (Exception ex){
				 matched = false;
				 if("URL_REQUIRES_AUTHENTICATION".equals(ex.getMessage())) 
					 throw new ZDBException(URL_REQUIRES_AUTHENTICATION);
				 else if("INVALID_ODATA_USERNAME_PASSWORD".equals(ex.getMessage()))
					 throw new ZDBException(INVALID_ODATA_USERNAME_PASSWORD);
			}
			// A URL with nothing after the host is tried once and then the walk ends.
			if(sub.isEmpty()){
				break;
			}
			// A trailing slash is dropped before cutting, so the last real segment is removed
			// rather than the empty part after the slash.
			if(sub.charAt(sub.length() - 1)=='/'){
				sub = sub.substring(0, (sub.length() - 1));
			}
			sub = sub.substring(0, sub.lastIndexOf('/')+1);
		}while(!sub.isEmpty() && !matched);
		// Returns the matching URL and version as {url, version}; when the 2.0 walk also fails, or
		// an explicit version finds nothing, INVALID_ODATA_URL is thrown.
		if(!matched && odataVersion == null){
			return getRootURL(odataURL, authCred, "2.0");
		}
		else if(matched){
			JSONObject resp= new JSONObject();
			resp.put("url", eURL);
			resp.put("version", version);
			return resp; 
		}
		else{
			throw new ZDBException(INVALID_ODATA_URL);
		}
	}
	/**
	 * Header names come from the first entry's property map, so entries must be non-empty. That
	 * map's iteration order defines the column order for the whole file.
	 */
	public static String[] getColLables (List<ODataEntry> entries) throws IOException, ODataException, Exception{
		String[] colNames = new String[entries.get(0).getProperties().size()];
		Set<Map.Entry<String,Object>> es = entries.get(0).getProperties().entrySet();
		int i=0;
		for(Map.Entry<String, Object> entry : es){
			colNames[i++] =  entry.getKey(); 
		}
		return colNames; 
	}
	/**
	 * Looks up each column's type name, such as DateTime or Time, in the entity set definition.
	 * The set name is the URL path after rootURL with the query excluded and a trailing slash
	 * removed, mirroring readTable.
	 */
	private static String[] getColumnTypes(URL odata, String rootURL, List<ODataEntry> entries, Object[] authCred) throws IOException, ODataException, Exception{
		String serviceRoot = odata.getProtocol()+"://"+ odata.getAuthority()+odata.getPath();
		String tblName = serviceRoot.substring(rootURL.length());
		if(tblName.endsWith("/")){
			tblName = tblName.substring(0, tblName.length()-1);
		}
		Edm edm = readEdm(rootURL, authCred);
		EdmEntityContainer entityContainer = edm.getDefaultEntityContainer();
		EdmEntitySet es = entityContainer.getEntitySet(tblName);
		String colNames[] = getColLables(entries);
		String ty[]= new String[colNames.length];
		for(int i=0;i<ty.length;i++){
			ty[i]=es.getEntityType().getProperty(colNames[i]).getType().getName();
		}
		return ty;
	}
	/**
	 * Performs the same update as updateZRODataSyncDetailsTable(Long, Integer), but through
	 * executeUpdate instead of the new-transaction variant.
	 */
	public static void updateSyncDetailsTable(Long objId, Integer syncStatus) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZRUpdateODataSTableSyncStatus", new Object[][]{{"SYNCSTATUS", syncStatus},{"OBJID",objId}});
		SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(objId));
	}
	/**
	 * Exposes slots 0, 6, 2, 3 and 4 of a decrypted connection row (id, auth type, root URL, user
	 * name, password) under the labels at the same indexes of ODATADATASOURCE_LABEL.
	 */
	public static JSONObject getConnDetAsJson(Object[] connDet) throws Exception {
		JSONObject connParams=new JSONObject();
		connParams.put(ODATADATASOURCE_LABEL.get(0),connDet[0].toString());
		connParams.put(ODATADATASOURCE_LABEL.get(6),connDet[6]);
		connParams.put(ODATADATASOURCE_LABEL.get(2),connDet[2]);
		connParams.put(ODATADATASOURCE_LABEL.get(3),connDet[3]);
		connParams.put(ODATADATASOURCE_LABEL.get(4),connDet[4]);
		return connParams;
	}
	/**
	 * Adds the OAuth slots 1 to 10, named as addODataOAuthDetails stores them, to the connection
	 * JSON.
	 */
	public static JSONObject getOAuthDetAsJson(Object[] connDet,Object[] oauthDet) throws Exception {
		JSONObject connParams = getConnDetAsJson(connDet);
		connParams.put("CLIENTID",oauthDet[1]);
		connParams.put("CLIENTSECRET",oauthDet[2]);
		connParams.put("REQUESTTOKENURL",oauthDet[3]);
		connParams.put("AUTHORIZATIONURL",oauthDet[4]);
		connParams.put("ACCESSTOKENURL",oauthDet[5]);
		connParams.put("ACCESSTOKEN",oauthDet[7]);
		connParams.put("ACCESSTOKENSECRET",oauthDet[8]);
		connParams.put("SCOPE",oauthDet[6]);
		connParams.put("EXPIRYTIME",oauthDet[9]);
		connParams.put("HEADERPREFIX",oauthDet[10]);
		return connParams;
	}
	/**
	 * Applies an edit and returns whether anything was saved. If database, root URL and auth type
	 * are unchanged and the credentials match, it returns false without any request. Credentials
	 * match when auth is type 0, when user name and password are equal for type 1, or when all ten
	 * OAuth slots are equal for types 2 and 3. Otherwise a changed URL is checked for duplicates,
	 * confirmed as a service root, tested, and every field is rewritten.
	 */
	public static boolean editODataDataSource(Long connId, Long dbId, String hostName,Object[] authDet,  Long modifiedBy) throws Exception{
		boolean connExists=false;
		boolean connSuccess=false;
		Object[] connDetails=getODataDataSourceDetails(connId);
		Object[] oauthDetails;
		oauthDetails=authDet;
		int authType=(Integer)connDetails[6]; //0: none, 1:basic, 2:oauth v1, 3: oauth v2 
		int newAuthType = (Integer) authDet[0];
		boolean connChanged=false;
		Object[] authCred=null;
		// Builds the four-slot request credential from the full authDet, in the same way
		// getODataTableNamesAsList builds it from stored details.
		if( newAuthType != 0){
			authCred = new Object[4];
			authCred[0]= authDet[0];
			if(newAuthType==1){
				authCred[1]=authDet[1];
				authCred[2]=authDet[2];
			}	
			else {
				String accessToken=(String)authDet[7];
				if(newAuthType == 2){
					Map<String, String> oauthHeader = new TreeMap<String, String>();
					String keyString = URLEncoder.encode(authDet[2].toString(), "UTF-8")+"&"+URLEncoder.encode(authDet[8].toString(), "UTF-8");
					ZRWebOAuthUtil.addAllRequestParams(oauthHeader,null,keyString,authDet[2].toString(),"GET",null,authDet[1].toString(),accessToken);
					authCred[3] = ZRWebOAuthUtil.getOAuthHeader(oauthHeader,(String)authDet[10]);
				}
				else{
					authCred[3] = ((authDet[10].toString().isEmpty() ? "Bearer " : (authDet[10]+" ")))+accessToken; 
				}
			}
		}
		if(((Long)connDetails[1]).equals(dbId) && ((String)connDetails[2]).equals(hostName) && authType == ((Integer)authDet[0])){
			if(authType == 0){
				connChanged=false;
				return connChanged;
			}
			else if(authType == 1 && ((String)connDetails[3]).equals(authDet[1].toString()) && ((String)connDetails[4]).equals(authDet[2].toString())){
				connChanged=false;
				return connChanged;
			}
			else if(authType == 2 || authType == 3){
				oauthDetails=getODataOAuthDetails(connId);
				int i;
				// Compares slots 1 to 10 as strings; reaching i == 11 means no field differed. A
				// null slot on either side throws NullPointerException.
				for(i=1;i<11;i++)
				{
					if(!oauthDetails[i].toString().equals(authDet[i].toString()))
					{
						break;
					}
				}
				if(i == 11)
				{
					connChanged=false;
					return connChanged;
				}
			}
		}
		else if(!((String)connDetails[2]).equals(hostName))
			connExists=connectionAlreadyExists(dbId,hostName,authCred);
		// connExists stays false when only the database or the credentials changed, because
		// duplicates are looked up only for a new URL.
		if(!connExists){
			JSONObject result = getRootURL(hostName, authCred, null);
			String rootURL = result.get("url").toString();
			String version = result.get("version").toString();
			// The edited URL must itself be the service root. If the walk had to strip path
			// segments, for example from .../svc/Products to .../svc/, the edit is refused with
			// NOT_ODATA_ROOT_URL.
			if(rootURL.equals(hostName)){
				connSuccess=testODataConnection(hostName, version, authCred);
				if(connSuccess){
					String userName="";
					String password="";
					if(newAuthType==1){
						userName=authCred[1].toString();
						password=authCred[2].toString();
					}
					updateODataDatasource(connId, dbId, hostName, userName, password, newAuthType, version, modifiedBy, System.currentTimeMillis());
					if(newAuthType == 2 || newAuthType == 3)
					{
						// authDet, the full eleven-slot OAuth layout, is written here rather than
						// the four-slot request credential.
						addODataOAuthDetails(connId,authDet);
					}
					connChanged=true;
				}
			}
			else {
				throw new ZDBException(NOT_ODATA_ROOT_URL);
			}
			return connChanged;

		}
		else{
			throw new ZDBException(DATA_SOURCE_ALREADY_EXISTS);
		}

	}	

	/**
	 * Creates lookups between newly imported tables from 2.0 association sets that carry a
	 * referential constraint. checkList holds each table's entity type name at the same index as
	 * newTbl, so indexOf on a type maps back to the table name. The principal and dependent role
	 * names are matched against those type names. Only the first key property of each side is
	 * linked, and self-references are skipped.
	 */
	public static void findLookUpV2(Long dbId, Long connId,String root,Object[] authCred, ArrayList<String> newTbl) throws Exception{
		try{
			Edm edm = readEdm(root, authCred);
			EdmEntityContainer entityContainer = edm.getDefaultEntityContainer();
			List<EdmAssociationSet> las = entityContainer.getAssociationSets();
			ArrayList<String> checkList = new ArrayList<String>();
			for(String tbl:newTbl){
				checkList.add(edm.getDefaultEntityContainer().getEntitySet(tbl).getEntityType().getName());
			}
			for(EdmAssociationSet as : las){
				if(as.getAssociation().getReferentialConstraint() != null)
				{ 
					EdmReferentialConstraintRole pk = as.getAssociation().getReferentialConstraint().getPrincipal(); // primary key 
					EdmReferentialConstraintRole fk = as.getAssociation().getReferentialConstraint().getDependent(); // foreign key
					String pkTbl = pk.getRole();
					String fkTbl = fk.getRole();
					if(checkList.contains(pkTbl) && checkList.contains(fkTbl) && !pkTbl.equals(fkTbl)){
						String pkTbls = newTbl.get(checkList.indexOf(pkTbl));
						String fkTbls = newTbl.get(checkList.indexOf(fkTbl));
						String pkCol =  pk.getPropertyRefNames().get(0);
						String fkCol = fk.getPropertyRefNames().get(0);

						Long parObjId = getObjIdForODataLookup(connId,pkTbls);
						Long childObjId = getObjIdForODataLookup(connId,fkTbls);
						addLookupDetails(dbId, parObjId, childObjId, pkCol ,fkCol);
					}
				}
			}	
		}
		catch(Exception ex){
			throw ex;
		}
	}

	/**
	 * Handles the 4.0 case: for each new table, every navigation property with referential
	 * constraints names the parent by its target type and the child by the entity set named after
	 * the partner property. When both are among the new tables and differ, each constraint becomes
	 * a lookup from the foreign-key column to the referenced column.
	 */
	public static void findLookUpV4(Long dbId, Long connId,String root,Object[] authCred, ArrayList<String> newTbl) throws Exception{
		ODataClient client = new ODataClientImpl();
		EdmMetadataRequest request = client.getRetrieveRequestFactory().getMetadataRequest(root);
		if(authCred != null){
			int authType=(Integer)authCred[0];
			if(authType == 1){
				String rawCred=authCred[1]+":"+authCred[2]; // userName:password
				String cred = Base64.encodeBase64String(rawCred.getBytes());
				request.addCustomHeader("Authorization", "Basic " + cred);
			}
			else if(authType == 2 || authType == 3){
				request.addCustomHeader("Authorization", authCred[3].toString());
			}
		}
		ODataRetrieveResponse<org.apache.olingo.commons.api.edm.Edm> response = request.execute();
		org.apache.olingo.commons.api.edm.Edm edm = response.getBody();
		ArrayList<String> checkList = new ArrayList<String>();
		for(String tbl:newTbl){
			checkList.add(edm.getEntityContainer().getEntitySet(tbl).getEntityType().getName());
		}
		for(String tbl : newTbl){
			org.apache.olingo.commons.api.edm.EdmEntitySet es = edm.getEntityContainer().getEntitySet(tbl); 
			List<String> nps = es.getEntityType().getNavigationPropertyNames();
			for(String np : nps){
				EdmNavigationProperty enp = es.getEntityType().getNavigationProperty(np);
				if(!enp.getReferentialConstraints().isEmpty()){
					String pkTbl = enp.getType().getName(); // parent
					org.apache.olingo.commons.api.edm.EdmEntitySet es1 = edm.getEntityContainer().getEntitySet(enp.getPartner().getName());
					String fkTbl = (es1 != null ? es1.getEntityType().getName() : null);
					if(checkList.contains(pkTbl) && checkList.contains(fkTbl) && !pkTbl.equals(fkTbl)){
						for(EdmReferentialConstraint erc : enp.getReferentialConstraints()){
							String pkTbls = newTbl.get(checkList.indexOf(pkTbl)); // table name of parent
							String fkTbls = newTbl.get(checkList.indexOf(fkTbl)); // table name of child
							String pkCol = erc.getReferencedPropertyName(); // primary key column
							String fkCol= erc.getPropertyName(); // foreign key column

							Long parObjId = getObjIdForODataLookup(connId,pkTbls);
							Long childObjId = getObjIdForODataLookup(connId,fkTbls);
							addLookupDetails(dbId, parObjId, childObjId, pkCol ,fkCol);
						}
					}
				}
			}
		}	

	}
	/**
	 * Resolves both columns by display name, using the OData property names given. If
	 * MultiColLookup returns an error message, the lookup is only logged; otherwise the child
	 * column's lookup type is set to RELCOL.
	 */
	public static void addLookupDetails(Long dbId, Long parObjId,Long childObjId,String parCol,String childCol) throws Exception{
		Long parColId = getColumnIdForLookup(parObjId,parCol);
		Long childColId = getColumnIdForLookup(childObjId,childCol);
		String errmsg = MultiColLookup.addNewLookup(dbId ,childColId, parColId, true);
		if(errmsg != null){
			LOGGER.log(Level.INFO,"Lookup not Created due to "+errmsg+". Child Column id :: "+childColId+", Parent Column id :: "+parColId);
			return;
		}
		ArrayList<Long> colIds= new ArrayList<Long>();
		colIds.add(new Long(childColId));
		String sql = SQLQueryAPI.getSQLString("ZDBUpdateColumnLookupType", new Object[][] { { "LOOKUPINFO", ZDBUserDefinedTypeAPI.RELCOL }, { "COLIDS", colIds}});
		SQLQueryAPI.executeUpdate(sql, null);
	
	}
	public static Long getColumnIdForLookup(Long objId,String displayName) throws Exception{
		String sql=SQLQueryAPI.getSQLString("ZDBGetColIDByObjIdAndDispName", new Object[][] { { "OBJID",objId },{"DISPLAYNAME",displayName} });
		return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(objId));
	}
	/**
	 * Finds the table of this connection whose stored QUERYURL equals the source table name, the
	 * value setImportPropsForODataTbl stores in slot 2.
	 */
	private static Long getObjIdForODataLookup(Long connId, String tableName)throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZRGetObjIdForODataLookUp", new Object[][] { { "CONNECTIONID", connId }, { "QUERYURL", tableName } });
		return (Long) SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(connId));
	}
	/**
	 * Returns true or throws. Version 2.0 issues a GET on the root URL and 4.0 fetches metadata;
	 * any other version string returns true without sending a request.
	 */
	public static boolean testODataConnection(String rootURL, String version, Object[] authCred) throws Exception {
		try{
			if(version.equals("2.0"))
			{
				execute(rootURL, "application/xml", "GET", authCred);
			}
			else if(version.equals("4.0"))
			{
				readEdmV4(rootURL, authCred);
			}
			return true;
		}
		catch (Exception ex){
			throw ex;
		}
	}
	
   /**
    * Runnable that writes fetched rows to CSV and, except in sample mode, uploads them in batches.
    * The caller waits on this object's monitor, and run sets isCompleted or exception before
    * notifying. isInterrupted is set by the caller after a timeout so the error path skips its own
    * failure report. impStr holds the import id of the first uploaded batch.
    */
   private static class WriteData implements Runnable{
	    File fileObj=null;
	    Long objId=null;
	    ZDBRequest request=null;
	    /**
	     * Holds the per-request limits and the support address filled by setProp: ZUID,
	     * SUPPORT_MAID_ID, two column limits, MAX_DATA_SIZE (compared with file lengths in bytes)
	     * and MAX_ROW_ALLOWED.
	     */
	    Map<String, Object> hm = new HashMap<String, Object>();
        Connection conn=null;
    	List<ODataEntry> entries = null;  
    	ClientEntitySetIterator<ClientEntitySet, ClientEntity> entity = null;
        private Exception exception=null;
    	boolean isCompleted=false;
    	CSVStrategy strategy=null;
    	boolean isSample=false;
    	JSONObject params=null;
    	String odataSourceTableName = null;
    	String odataVersion = null;
    	Object[] authCred = null;
    	String viewName=null;
    	String query = null;
    	User user = null;
    	String impStr=null;
    	Boolean autoIdentify = false;
    	Boolean overrideImpProps = false;
    	Boolean isColumnChkNeeded = false;
    	boolean isInterrupted=false;
    	String odataURL=null;
    	String rootURL=null;

    	
    	/**
    	 * The import constructors (2.0 entry list or 4.0 iterator) carry the table, params and
    	 * user, while the sample constructors below carry a target file and the column-check flag
    	 * instead. Every constructor ends with setProp, so req must not be null.
    	 */
    	WriteData(String odataURL, String rootURL, List<ODataEntry> entries, Long objId, boolean isSample, String odataSourceTableName, String viewName, String query, JSONObject params, User user, ZDBRequest req, Object[] authCred,String version) throws Exception{
    		this.objId=objId;
    		this.request=req;
    		this.odataURL = odataURL;
    		this.rootURL=rootURL;
    		this.entries = entries;
    		this.isSample = isSample;
    		this.params = params;
    		this.odataSourceTableName = odataSourceTableName;
    		this.viewName = viewName;
    		this.query = query;
    		this.user = user;
    		this.authCred = authCred;
    		this.odataVersion=version;
    		setProp();
    	}
    	
    	WriteData(String odataURL, ClientEntitySetIterator<ClientEntitySet, ClientEntity> entity, Long objId, boolean isSample ,String odataSourceTableName, String viewName, String query, JSONObject params, User user, ZDBRequest req, Object[] authCred,String version) throws Exception{
    		this.objId=objId;
    		this.request=req;
    		this.odataURL = odataURL;
    		this.entity = entity;
    		this.isSample = isSample;
    		this.params = params;
    		this.odataSourceTableName = odataSourceTableName;
    		this.viewName = viewName;
    		this.query = query;
    		this.user = user;
    		this.authCred = authCred;
    		this.odataVersion=version;
    		setProp();
    	}
    	
    	WriteData(File odataFileDirObj, String odataURL, String rootURL , List<ODataEntry> entries, boolean isSample, boolean isColumnChkNeeded, String viewName,ZDBRequest req, Object[] authCred,String version) throws Exception{
    		this.fileObj = odataFileDirObj;
    		this.request = req;
    		this.odataURL = odataURL;
    		this.rootURL = rootURL;
    		this.entries = entries;
    		this.isSample = isSample;
    		this.isColumnChkNeeded = isColumnChkNeeded;
    		this.viewName = viewName;
    		this.authCred = authCred;
    		this.odataVersion=version;
    		setProp();
    	}
    	
    	WriteData(File odataFileDirObj, String odataURL , ClientEntitySetIterator<ClientEntitySet, ClientEntity> entity, boolean isSample, boolean isColumnChkNeeded, String viewName,ZDBRequest req, Object[] authCred,String version) throws Exception {
    		this.fileObj = odataFileDirObj;
    		this.request = req;
    		this.odataURL = odataURL;
    		this.entity = entity;
    		this.isSample = isSample;
    		this.isColumnChkNeeded = isColumnChkNeeded;
    		this.viewName = viewName;
    		this.authCred = authCred;
    		this.odataVersion=version;
    		setProp();
    	}
    	
    	/**
    	 * Limits may be overridden per user, with the global settings as the fallback. Values are
    	 * stored as returned and parsed later by getObjectAsLong.
    	 */
    	private void setProp() throws Exception {
    		ZDBDomainMap dm = request.getDomainMap();
    		hm.put("ZUID",ZDBImportUtil.getImportZuid(request));
    		hm.put("SUPPORT_MAID_ID", dm.getSupportMailId(request));
    		hm.put("MAX_COLUMN_COUNT", ImportConfig.MAXFIELDCOUNT);
    		hm.put("MAX_COLUMN_COUNT_FOR_USR", ZDBImportUtil.getImportMaxColCountForUser(request, ImportConfig.MAXFIELDCOUNT));
    		hm.put("MAX_DATA_SIZE",ZDBUserProps.getUserProp("odata.max.data.size", request, ZDBImportUtil.getImportZuid(request), ZDBGlobalSettings.get("odata.max.data.size")));    
    		hm.put("MAX_ROW_ALLOWED",ZDBUserProps.getUserProp("odata.max.row", request, ZDBImportUtil.getImportZuid(request), ZDBGlobalSettings.get("odata.max.row")));
    	}
    	
    	@Override
        public void run(){
    		char constDelim = ',';
            char constQuote = '"';
            char constComment = CSVStrategy.COMMENTS_DISABLED;
            strategy=new CSVStrategy(constDelim, constQuote, constComment);
            IAMUtil.setCurrentUser(user);
    		try {
    			if(isSample){
    				sample();
    			}
    			else{
    				action();
    			}
    			isCompleted=true;
    		}
    		catch(Exception ex){
    			isCompleted=false;
    			exception=ex;
    		}
    		finally{
    			// notify runs in finally, so the waiting caller wakes on success and on failure
    			// alike.
    			synchronized (this) {
					this.notify();
				}
    		}
    	}
    	
    	/**
    	 * Writes the header and at most 51 rows. The writer is closed both after writing and again
    	 * in finally.
    	 */
    	private void sample() throws Exception {
    		Writer writer=null;
    		try {
				writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj),"UTF-8"));
				CSVPrinter csvPrinter = new CSVPrinter(writer);
				csvPrinter.setStrategy(strategy);
				int count = 0;
				if(odataVersion.equals("2.0") && entries != null){
					Iterator<ODataEntry> itr = entries.iterator();
					writeColumnName(hm, csvPrinter, getColLables(entries), isColumnChkNeeded,viewName);
					while(itr.hasNext() ){
						ODataEntry en = itr.next();
						Set<Map.Entry<String, Object>> row = en.getProperties().entrySet();
						// Column types are recomputed from metadata for each written row.
						writeRecordInFile(ZRODataAPI.getColumnTypes(new URL(odataURL), rootURL, entries, authCred),csvPrinter,row);
						csvPrinter.println();
						if(count++ >= 50){     // limiting to 51 records
							break;
						}
					}
				}
				else if(odataVersion.equals("4.0") && entity.hasNext()){
					ClientEntity ce = entity.next();
					List<ClientProperty> cp = ce.getProperties();
					String[] colType = ZRODataAPI.getColumnTypesV4(cp);
					writeColumnName(hm, csvPrinter, getColLablesV4(cp), isColumnChkNeeded , viewName);
					boolean moveNext = false;
					// The first entity was already taken to build the header, so the first pass
					// writes it without advancing and later passes call next.
					while(!moveNext || entity.hasNext()){
						if(moveNext){ce = entity.next();}
						else{moveNext=true;}
						List<ClientProperty> row = ce.getProperties();
						writeRecordInFileV4(colType,csvPrinter,row);
						csvPrinter.println();
						if(count++ >= 50){     // limiting to 51 records
							break;
						}
					}
				}
				writer.close();
    		}
    		catch (Exception ex) {
    			throw ex;
    		}
    		finally {
    			if(writer!=null){
    				writer.close();
    			}
    		}
    	}
    	
    	/**
    	 * Writes rows into files of odata.max.row.per.file rows each and uploads every full file
    	 * before starting the next, each new file getting its own header. After each file, the
    	 * running byte total must stay below MAX_DATA_SIZE and the row total at most
    	 * MAX_ROW_ALLOWED, or DATA_SIZE_LARGE_SCHEDULE_ERROR is thrown. The final partial file is
    	 * checked and uploaded as the last batch.
    	 */
    	private void action() throws Exception
    	{
    		long fileSizeInByte = 0;
			int fileCnt=1;
			int totLinesWrittenPerBatch=0;
			long totLinesWritten=0;
			CSVPrinter csvPrinter=null;
			Writer writer=null;
			ImportConfig ic = null;
			HashMap impProp = null;
			boolean fileSent=true;
    		try{
    			int maxRowPerFile=Integer.parseInt(ZDBGlobalSettings.get("odata.max.row.per.file"));
    			long maxDataSize = getObjectAsLong(hm.get("MAX_DATA_SIZE"));
    			long maxRowAllow = getObjectAsLong(hm.get("MAX_ROW_ALLOWED"));
    			String batchStartTime = String.valueOf(System.currentTimeMillis());
    			// Without TABLECONFIG the schema is auto-identified; OVERRIDEIMPPROPS takes effect
    			// only when present and true.
    			autoIdentify = (params.has("TABLECONFIG") && params.get("TABLECONFIG") != null ) ? false : true;
    			overrideImpProps = (params.has("OVERRIDEIMPPROPS") && params.getBoolean("OVERRIDEIMPPROPS") ) ? true : false;
    			ic = constructImportConfig(params, request);
    			impProp = constructHashMap(params, request);
    			// An import id left on the request by earlier work is cleared, so impStr reflects
    			// only this run's first batch.
    			if(request.getAttribute("ZOHO_IMPIDSTR") != null){
    				request.removeAttribute("ZOHO_IMPIDSTR");
    			}
    			if(odataSourceTableName != null)
    				impProp.put("ONPREMISETBNAME",odataSourceTableName);

    			if (objId != null) {
    			fileObj=getFileObj(batchStartTime + "_"+String.valueOf(objId),fileCnt);
    			} 
    			else
    				fileObj=getFileObj(batchStartTime,fileCnt);
    			
    			writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj),"UTF-8"));
    			csvPrinter = new CSVPrinter(writer);
    			csvPrinter.setStrategy(strategy);
    			// fileSent false marks a file that has been opened for writing but not yet
    			// uploaded.
    			fileSent = false;

    			// For 2.0 data the header comes from the first entry and the types from the entity
    			// set metadata. With null entries or an empty 4.0 iterator neither branch runs,
    			// and the empty-source ending below applies.
    			if(odataVersion.equals("2.0") && entries != null){
    				String[] colNames = getColLables(entries);
    				String[] colTypes = getColumnTypes(new URL(odataURL), rootURL, entries, authCred);
    				writeColumnName(hm, csvPrinter, colNames, isColumnChkNeeded,viewName);
        			LOGGER.log(Level.INFO,"Batch file write started for table with objid ::"+objId);
        			for (ODataEntry en : entries) {
        				Set<Map.Entry<String, Object>> row = en.getProperties().entrySet();
        				writeRecordInFile(colTypes, csvPrinter, row);
        				totLinesWrittenPerBatch++;
        				csvPrinter.println();	
        				if(totLinesWrittenPerBatch==maxRowPerFile){
        					if(writer!=null){
        						writer.close();
        					}
        					fileSizeInByte = fileSizeInByte + fileObj.length();
        					// Every completed file holds maxRowPerFile rows, so fileCnt times the
        					// batch size is the total so far; file 3 at 1000 rows gives 3000.
        					totLinesWritten = fileCnt * totLinesWrittenPerBatch;
        					// The integer division is zero exactly when the running total is
        					// smaller than maxDataSize. For example, 40 MB against a 100 MB limit
        					// gives 0 and passes, while 100 MB gives 1 and fails.
        					if (((fileSizeInByte / maxDataSize) <= 0)
        							&& totLinesWritten <= maxRowAllow) {
        						if (writer != null) {
        							try {
        								writer.close();
        							} catch (Exception e) {
        								throw e;
        							}
        						}
        						LOGGER.log(Level.INFO,"Batch "+fileCnt+" upload started for table with objid ::"+objId);
        						callBatchImport(ic, impProp, false, false);
        						LOGGER.log(Level.INFO,"Batch "+fileCnt+" upload Completed for table with objid ::"+objId);
        						fileSent = true;
        						if (fileCnt == 1) {
        							// Only the first batch's import id is kept, and it is what
        							// batchFilesAndImport returns.
        							impStr = (String) request.getAttribute("ZOHO_IMPIDSTR");
        						}
        						fileCnt++;
        						if (objId != null) {
        						fileObj=getFileObj(batchStartTime + String.valueOf(objId),fileCnt);
        						}
        						else
        							fileObj=getFileObj(batchStartTime,fileCnt);
        						writer = new BufferedWriter(
        								new OutputStreamWriter(
        										new FileOutputStream(fileObj),
        										"UTF-8"));
        						csvPrinter = new CSVPrinter(writer);
        						csvPrinter.setStrategy(strategy);
        						writeColumnName(hm, csvPrinter, colNames,isColumnChkNeeded, viewName);
        						fileSent = false;
        						totLinesWrittenPerBatch = 0;
        					} 
        					else {
        						throw new ZDBException(
        								LocalDatabaseErrorCodes.DATA_SIZE_LARGE_SCHEDULE_ERROR,
        								new Object[] { hm
        										.get("SUPPORT_MAID_ID") }, null);
        					}
        				}
        			}	
    			}
    			else if(odataVersion.equals("4.0") && entity.hasNext()){
    				ClientEntity ce = entity.next();
    				List<ClientProperty> cp = ce.getProperties();
    				String[] colNames = getColLablesV4(cp);
    				String[] colTypes = getColumnTypesV4(cp);
    				writeColumnName(hm, csvPrinter, colNames, isColumnChkNeeded,viewName);
    				boolean moveNext = false;
        			// As in sample, the entity already read for the header is written on the first
        			// pass without advancing the iterator.
        			while(!moveNext || entity.hasNext()){
        				if(moveNext){ce = entity.next();}
        				else{moveNext=true;}
        				List<ClientProperty> row = ce.getProperties();
        				writeRecordInFileV4(colTypes, csvPrinter, row);
        				totLinesWrittenPerBatch++;
        				csvPrinter.println();	
        				if(totLinesWrittenPerBatch==maxRowPerFile){
        					if(writer!=null){
        						writer.close();
        					}
        					fileSizeInByte = fileSizeInByte + fileObj.length();
        					totLinesWritten = fileCnt * totLinesWrittenPerBatch;
        					if (((fileSizeInByte / maxDataSize) <= 0)
        							&& totLinesWritten <= maxRowAllow) {
        						if (writer != null) {
        							try {
        								writer.close();
        							} catch (Exception e) {
        								throw e;
        							}
        						}
        						LOGGER.log(Level.INFO,"Batch "+fileCnt+" upload started for table with objid ::"+objId);
        						callBatchImport(ic, impProp, false, false);
        						LOGGER.log(Level.INFO,"Batch "+fileCnt+" upload Completed for table with objid ::"+objId);
        						fileSent = true;
        						if (fileCnt == 1) {
        							impStr = (String) request.getAttribute("ZOHO_IMPIDSTR");
        						}
        						fileCnt++;
        						if (objId != null) {
        						fileObj=getFileObj(batchStartTime + String.valueOf(objId),fileCnt);
        						}
        						else
        							fileObj=getFileObj(batchStartTime,fileCnt);
        						writer = new BufferedWriter(
        								new OutputStreamWriter(
        										new FileOutputStream(fileObj),
        										"UTF-8"));
        						csvPrinter = new CSVPrinter(writer);
        						csvPrinter.setStrategy(strategy);
        						writeColumnName(hm, csvPrinter, colNames,isColumnChkNeeded, viewName);
        						fileSent = false;
        						totLinesWrittenPerBatch = 0;
        					} 
        					else {
        						throw new ZDBException(
        								LocalDatabaseErrorCodes.DATA_SIZE_LARGE_SCHEDULE_ERROR,
        								new Object[] { hm
        										.get("SUPPORT_MAID_ID") }, null);
        					}
        				}
        			}	
    			}
    			fileSizeInByte = fileSizeInByte+fileObj.length();
    			// Total rows count the full files plus the open one; fileCnt 3 with 1000 rows per
    			// file and 250 rows pending gives 2*1000+250 = 2250.
    			totLinesWritten = (long)(fileCnt-1)*maxRowPerFile+totLinesWrittenPerBatch;

    			if (writer!=null) {
    				try{
    					writer.close();
    				}
    				catch(Exception e){
    					LOGGER.log(Level.INFO,"Exception occured while closing writer");
    				}
    			}
    			// The final limit check also covers the partial last file.
    			if (!(((fileSizeInByte / maxDataSize) <= 0) && totLinesWritten <= maxRowAllow)) {
    				throw new ZDBException(LocalDatabaseErrorCodes.DATA_SIZE_LARGE_SCHEDULE_ERROR);
    			}

    			else {
    				// There are three endings. An empty final file after earlier uploads still
    				// closes the import as an empty last batch. An empty source with no uploads
    				// records a SUCCESS audit with status 5 and runs no import. Otherwise, the
    				// partial file is uploaded as the last batch.
    				if (fileSent == false) {
    					if(totLinesWrittenPerBatch==0 && (fileCnt != 1)){
    						LOGGER.log(Level.INFO,"Batch "+fileCnt+"final batch empty due to check (but no error) for table with objid ::"+objId);
    						callBatchImport(ic, impProp, true, true);
    					}
    					else if(totLinesWrittenPerBatch==0 && fileCnt==1){
    						LOGGER.log(Level.INFO,"Source table empty for table with objid ::"+objId);
    						updateImportAudit(objId, "", "SUCCESS", 5,(String)params.get("SCHEDULEIMPORTTYPE"),request);
    					}
    					else {
    						LOGGER.log(Level.INFO,"Batch "+fileCnt+" upload started for table with objid ::"+objId);
    						callBatchImport(ic, impProp, true, false);
    						LOGGER.log(Level.INFO,"Batch "+fileCnt+" upload Completed for table with objid ::"+objId);
    						if(fileCnt == 1){
    							impStr = (String) request.getAttribute("ZOHO_IMPIDSTR");
    						}
    					}
    				}
    			}
    		}
    		catch(Exception e){
    			// After a timeout the caller has already audited the failure, so this path only
    			// logs and returns.
    			if(isInterrupted){
    				String errorMsg = RequestLogUtil.logException(request,e, true).getMsgForClient(request);
    				LOGGER.log(Level.INFO,"Write thread interrupted for objid::"+objId+" Error Msg:"+errorMsg);
    				return; 			    				
    			}
    			LOGGER.log(Level.INFO,"Exception occurred while writing batch"+fileCnt+".Exception is::"+e.getMessage()+" Batch "+fileCnt+" upload started for table with objid ::"+objId);
    			final ImportConfig impconfig = ic;
    			final HashMap map = impProp;
    			String errorMsg = RequestLogUtil.logException(request,e, true).getMsgForClient(request);
    			// The failure is recorded through a DataUploadHandler run by
    			// invokeInNewTransaction, flagged as a new import when objId is null, before the
    			// exception is rethrown for run to store.
    			ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
					@Override
					public boolean executeCode(Object callBackData) throws Exception{
						DataUploadHandler dObj = new DataUploadHandler(request,(objId==null),true,objId,params.has("DBID") ? params.getLong("DBID") : null,viewName,"",impconfig,map,"com.adventnet.zoho.db.odatafeed.ZRODataAPI",autoIdentify,overrideImpProps);
						request.setAttribute("ZOHO_IMPIDSTR", dObj.impStr);
						dObj.handleFileUploadFailure(errorMsg);
						return true;
					}
				};
				ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
				LOGGER.log(Level.INFO,"Batch "+fileCnt+" upload completed for table with objid ::"+objId);
    			throw e;
    		}
    		finally{
				LOGGER.log(Level.INFO,"Batch file write completed for table with objid ::"+objId);
				if (writer!=null) {
					try{
						writer.close();
					}
					catch(Exception e){
						throw e;
					}
				}
			}
    	}
    	/**
    	 * Uploads the current fileObj as one batch inside invokeInNewTransaction; for an empty
    	 * last batch it only updates the sync status entry. The handler's import id is set on the
    	 * request as ZOHO_IMPIDSTR, and action reads impStr from there.
    	 */
    	public void callBatchImport(final ImportConfig ic,final HashMap impProp, final Boolean isLastBatch, final Boolean isEmpty) throws Exception{
    		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
				
				@Override
				public boolean executeCode(Object callBackData) throws Exception {
		           	try{
		            	boolean isNewImport=false;
		            	Long dbId = (params.has("DBID") ? params.getLong("DBID") : null);
	            		String callBackObj="com.adventnet.zoho.db.odatafeed.ZRODataAPI";
		            	DataUploadHandler dObj = new DataUploadHandler(request,isNewImport,isLastBatch,objId,dbId,viewName,"",ic,impProp,callBackObj,autoIdentify,overrideImpProps);
		            	request.setAttribute("ZOHO_IMPIDSTR", dObj.impStr);
		            	if(isLastBatch && isEmpty){
		            		dObj.upateSynStatusEntry();
		            	}
		            	else{
		            		dObj.upload(fileObj);
		            	}
						LOGGER.log(Level.INFO,"Uploaded file for batch import with import str ::"+dObj.impStr);
		            }
		            catch(Exception e){
		            	// The log message tells apart a failure after an import id existed from
		            	// one on the first batch; the exception is rethrown either way.
		            	if(request.getAttribute("ZOHO_IMPIDSTR") != null)
		            		LOGGER.log(Level.INFO,"Batch upload failed for import str ::"+request.getAttribute("ZOHO_IMPIDSTR"));
		            	else
		            		LOGGER.log(Level.INFO,"Initial Batch upload failed for objid ::"+objId);
		            	throw e;
		            }
					return true;
				}
			};
			ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
    	}
    }
   
   /**
    * Runnable that performs the fetch so the caller can bound it with wait(timeout). For 2.0 it
    * fills entries from the feed, leaving them null when the feed is empty, and for 4.0 it opens
    * an entity iterator. isQueryExcuted and sqlEx tell the caller whether it finished or failed,
    * and notify in finally ends the caller's wait.
    */
   private static class QueryTimeout implements Runnable{
        private boolean isQueryExcuted=false;
   	private URL odataURL=null;
   	private String rootURL=null;
   	private Object[] authCred=null;
   	private String version=null;
   	private Exception sqlEx=null;
   	List<ODataEntry> entries = null;
   	ClientEntitySetIterator<ClientEntitySet, ClientEntity> entity = null;
   	   	
   	 public QueryTimeout(URL odataURL, String rootURL, Object[] authCred,String version) {
   		this.odataURL = odataURL;
   		this.rootURL = rootURL;
   		this.version=version;
   		this.authCred=authCred;
   	 }
    	
       @Override
       public void run() {
       	try{
	       	 if(version.equals("2.0")){
			 		ODataFeed feed = readTable(odataURL.toString(), rootURL, authCred);
					if(!feed.getEntries().isEmpty()){
						entries = feed.getEntries();
					}
		 		}	
		 		else if(version.equals("4.0")){
		 			entity = ZRODataAPI.readTableV4(odataURL.toString(), authCred);
		 		}
			// A version other than "2.0" or "4.0" fetches nothing but is still marked as executed.
			isQueryExcuted = true;
       	}
       	catch(Exception ex){
       		isQueryExcuted=false;
       		sqlEx=ex;
       	}
       	finally{
           	synchronized (this)
              	{
                      notify();
              	}
           	}
       }
   }
 
}
