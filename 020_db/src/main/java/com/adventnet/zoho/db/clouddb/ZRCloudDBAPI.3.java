package com.adventnet.zoho.db.clouddb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.newscheduler.DefaultTaskInputParams;
import com.adventnet.zoho.db.common.newscheduler.MandatoryJobProps;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBTableGrid;
import com.adventnet.zoho.db.database.DBConnection;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.grid.ZDBGridRequest;
import com.adventnet.zoho.db.importutil.ZDBImportSchedule;
import com.adventnet.zoho.db.importutil.ZDBImportUtil;
import com.adventnet.zoho.db.integ.ZDBIntegrationUtil;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.reports.agent.importutil.ZRLocalFileUpdateSyncNowCountTask;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZRCloudDBAPI implements LocalDatabaseErrorCodes, ZDBPaymentErrorCodes, CloudDBConstants, SQLQueryColConstants, ZDBReportAPIConstants, ConnectorErrorCodes, ZDBCommonErrorCodes {

	static final Logger LOGGER = Logger.getLogger(ZRCloudDBAPI.class.getName());

	private static class QueryTimeout implements Runnable {

		private boolean isQueryExcuted = false;
		private String query = null;
		private SQLException sqlEx = null;
		private ResultSet rs = null;
		private Statement stmt = null;

		public QueryTimeout(String query, Statement stmt) {
			this.query = query;
			this.stmt = stmt;
		}

		public ResultSet getResultSet() {
			return rs;
		}

		public void run() {
			try {
				rs = stmt.executeQuery(query);
				isQueryExcuted = true;
			} catch(SQLException sqlEx) {
				isQueryExcuted = false;
				this.sqlEx = sqlEx;
			} finally {
				// The notify sits in finally so the caller wakes on success and on SQLException
				// alike. It must lock the same object the caller waits on.
				synchronized(this) {
					notify();
				}
			}
		}
	}

	public static JSONObject setBatchImpParams(Long connId, Long dbId, Long objId, JSONObject tabledetails, int onImpError, String scheduleImpType, String dateFormat, String tableConfig, int datafetchtype, String matchCols, ZDBRequest req) throws Exception {
		JSONObject params = new JSONObject();
		params.put("DBID", dbId);
		params.put("CONNECTIONID", connId);
		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		vc.getScheduleSet();
		JSONArray objid = new JSONArray();
		objid.put(objId);
		params.put("OBJID", objid);
		params.put("ISEXIST", true);
		params.put("ISSCHEDULED", false);
		params.put("ONIMPERROR", onImpError);
		params.put("SCHEDULEIMPORTTYPE", scheduleImpType);
		params.put("CANADDNEWCOLUMN", true);
		params.put("DATEFORMAT", "dd/MM/yyyy HH:mm:ss");
		params.put("DATAFETCHTYPE", datafetchtype);
		params.put("TABLECONFIG", tableConfig);
		params.put("OVERRIDEIMPPROPS", false);
		
		// org.json's get throws JSONException when SINGLETABLEORQUERY is absent, so tabledetails
		// must always carry it.
		JSONObject tblorquery = (JSONObject) tabledetails.get("SINGLETABLEORQUERY");
		
		if(matchCols != null){
			params.put("MATCHINGCOLS", matchCols);
		}
		JSONArray cloudSourceTblName = new JSONArray();
		JSONArray cloudSourceSchema =  new JSONArray();
		// Fetch type 1 stores a table name and schema, and type 2 stores a custom query with no
		// schema entry. Any other value leaves both arrays empty.
		if(datafetchtype == 1){
			cloudSourceTblName.put(tblorquery.get("ONPREMISETBNAME"));
			String schema = null;
			try{
				schema = (String) tblorquery.get("ONPREMISESCHEMA");
			}catch(JSONException e){
				// schema is optional; null is stored when absent
			}
			cloudSourceSchema.put(schema);
		}
		else if(datafetchtype == 2){
			cloudSourceTblName.put(tblorquery.get("ONPREMISECUSTOMQUERY"));
		}
		params.put("CLOUDSOURCETABLENAME", cloudSourceTblName);
		params.put("CLOUDSOURCESCHEMANAME", cloudSourceSchema);
		return params;
	}

	public static void createBatchSchedule(JSONObject params, Long zuId, int serviceName) throws Exception {
		String batchParams = params.toString();
		// A one-time run delayed by this many ms, 120000 by default. The value is parsed as an
		// int, so it must fit in one. The same setting and default are read in syncCloudDBTable
		// and connectorSyncNow.
		long millisecs = Integer.valueOf(ZDBGlobalSettings.get("clouddb.import.schedule.starttime", "120000")).intValue();
		String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs);
		ZDBSchedulerUtil.updateSchedule(batchParams, "java.lang.String", schedulerName, getTaskDetailsForInitialSync(serviceName), true, null, zuId, null, true, CloudDBConstants.ZR_DB_CONNECTOR_THREADPOOL_NAME);
	}

	public static int getCloudServiceName(Long connId) throws Exception {
		Object[] cloudSourceDet = getCloudDBDataSourceDetails(connId);		
		// Index 2 of the data-source details holds the service type. connectorSyncNow also reads
		// the sync-now count from index 18.
		return (Integer) cloudSourceDet[2];
	}

	public static String[] getTaskDetailsForScheduleSync(int serviceName) {
		// Service type 6 selects the local-DB task, and every other value falls back to the
		// cloud-DB task.
		return serviceName == 6 ? ZRLocalDBImportScheduleTask.LOCALDB_IMP_SCHEDULE_DETAILS : ZRCloudDBImportScheduleTask.CLOUDDB_IMP_SCHEDULE_DETAILS;
	}

	public static String[] getTaskDetailsForInitialSync(int serviceName) {
		if(serviceName == 6) {
			return ZRLocalDBInitialSyncTask.LOCALDB_INITIAL_SYNC_DETAILS;
		}
		return ZRCloudDBBatchImportTask.CLOUDDB_BATCH_IMP_DETAILS;
	}

	public static void updateFailureCountAndSendWarningmail(Long connId, Long zuId, ZDBRequest req) throws Exception {
		int failurecount = 0;
		String sql = SQLQueryAPI.getSQLString("ZRGetFailureCountFailWarnMailCnt", new Object[][] {{"CONNECTIONID", connId}});
		Object[] res = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(connId));
		int failCountInTbl = (Integer) res[0];
		int warnCount = (Integer) res[1];

		// The failure count resets to 0 once it reaches warnCount - 1
		if (failCountInTbl < warnCount-1) {
			failurecount = failCountInTbl + 1;
		}

		String sql1 = SQLQueryAPI.getSQLString("ZRUpdateLastSyncTimeAndFailureCount", new Object[][] {{"CONNECTIONID", connId}, {"FAILURECOUNT", Integer.valueOf(failurecount)}});
		SQLQueryAPI.executeUpdate(sql1, new RptSQLAdapter(connId));
		LOGGER.log(Level.INFO, "Failure Count updated for the connectionid:" +connId+"with failurecount"+failurecount);

		// This uses the count read before the update, so the mail goes out on the same call that
		// resets the stored count to 0. With warnCount 3, stored values go 0→1, 1→2, then 2→0 with
		// a mail. With warnCount 0 the count stays 0 and no mail is sent. A mail failure is only
		// logged, because the count is already written.
		if (failCountInTbl >= warnCount - 1 && warnCount != 0) {
			try {
				ZRCloudDBSyncMonitorScheduleTask.sendWarningEmail(connId, warnCount, zuId, req);
			} catch (Exception e) {
				LOGGER.log( Level.SEVERE, "Stack Trace :: ", e );
			}
		}
	}

	public static void updateCloudDBSyncSchedule(Long connId, String schName, String timezone, Long zuId, int serviceName) throws Exception {
		ZDBSchedulerUtil.updateSchedule(Long.toString(connId), "java.lang.String", schName, getTaskDetailsForScheduleSync(serviceName), true, null, zuId, timezone, true, CloudDBConstants.ZR_DB_CONNECTOR_THREADPOOL_NAME);
	}

	public static void createSyncNowUpdateSchedule(Long connId, ZDBRequest req, String type) throws Exception {
		Long zuId = req.getZUID();
		new Date(System.currentTimeMillis());
		Calendar c = Calendar.getInstance();
		int hr = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		
		// The schedule name is the current minute of the day from the default Calendar. For
		// example, 14:35 gives 875 and "875_daily".
		int timeInMin = hr * 60 + min;
		String schName = timeInMin + "_daily";
		String[] schTaskDetails =  type.equals("CLOUD") ? ZRCloudDBUpdateSyncNowCountTask.CLOUDDB_SYNCNOWUPDATE_DETAILS : ZRLocalFileUpdateSyncNowCountTask.LOCALFILE_SYNCNOWUPDATE_DETAILS;
		String timezone=ZDBZIDUtil.getUserTimeZone(ZDBZIDUtil.getEmailIdFromZUID(zuId, req, true));
		ZDBSchedulerUtil.updateSchedule(connId.toString(), "java.lang.String", schName, schTaskDetails, true, null, zuId, timezone, true, CloudDBConstants.ZR_DB_CONNECTOR_THREADPOOL_NAME);
	}

	public static void createSyncNowUpdateSchedule(Long connId, ZDBRequest req) throws Exception {
		createSyncNowUpdateSchedule(connId, req, "CLOUD");
	}

	public static void syncCloudDBTable(Long connId, Long objId, ZDBRequest req) throws Exception {
		// Ownership is checked before the table's sync detail is reset to 0 and the one-time job
		// is added. The job is keyed by CONNECTIONID and carries OBJID and ZUID as extra inputs.
		checkAndThrowValidConnIdWithOBJID(connId, objId, req);
		updateZRCloudDBSyncDetailsTable(objId, Integer.valueOf(0));
		
		Long zuId = req.getZUID();
		
		int serviceName = getCloudServiceName(connId);
		long millisecs = Integer.valueOf(ZDBGlobalSettings.get("clouddb.import.schedule.starttime", "120000")).intValue();
        String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs);
  		DefaultTaskInputParams uniqDtIp = null;	    
  		ArrayList<DefaultTaskInputParams>  additionaldtIpList = new ArrayList<DefaultTaskInputParams>();
  		
        uniqDtIp = new DefaultTaskInputParams(Long.toString(connId), "CONNECTIONID", "java.lang.Long");       
        DefaultTaskInputParams dtIp2 = new DefaultTaskInputParams(Long.toString(objId), "OBJID", "java.lang.Long");
 	   	additionaldtIpList.add(dtIp2);
 	   	DefaultTaskInputParams dtIp3 = new DefaultTaskInputParams(Long.toString(zuId), "ZUID", "java.lang.Long");
 	   	additionaldtIpList.add(dtIp3); 	   	
 	   	MandatoryJobProps mjp = ZDBSchedulerUtil.getMandatoryJobProps(getTaskDetailsForScheduleSync(serviceName), uniqDtIp, additionaldtIpList, schedulerName, false, zuId, null);		
		mjp.setThreadPoolName(ZR_DB_CONNECTOR_THREADPOOL_NAME);
 	    ZDBSchedulerUtil.addSchedule(mjp, null);
	}

	public static void updateCloudDBSyncSchedule(Long connId, String schName, String timezone, Long zuId) throws Exception {
		int serviceName = getCloudServiceName(connId);
		updateCloudDBSyncSchedule(connId, schName, timezone, zuId, serviceName);
	}

	public static void updateSchFailWarnMailCnt(Long connId, int count) throws Exception {
		SQLQueryAPI.executeUpdate("ZDBUpdateSchFailWarnMailCnt", new Object[][] {{"SCHEDULEFAILUREWARNMAILCOUNT", count}, {"CONNECTIONID", connId}}, new RptSQLAdapter(connId));
	}

	public static Object getSchFailWarnMailCnt(Long connId) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetSchFailWarnMailCnt", new Object[][] {{"CONNECTIONID", connId}});
		Object count = SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(connId));
		return count;
	}

	public static void connectorSyncNow(Long connId, Long dbId, Long zuId, ZDBRequest req) throws Exception {
		checkAndThrowValidConnIdWithDBIDAndDBOwner(connId, dbId, req);
		Object[] connDet = getCloudDBDataSourceDetails(connId);		
		int serviceName = (Integer) connDet[2];
		int syncNowCount = (Integer) connDet[18];
		// Allows at most 5 sync-now runs. A stored count of 4 becomes 5, while a stored count of 5
		// is rejected.
		if(syncNowCount + 1 > 5){
			throw new ZDBException(CONN_SYNCNOW_CNT_EXCEEDED);
		}
		
		// The count is raised before the tables are reset and the job scheduled, so a later
		// exception still uses up one slot.
		SQLQueryAPI.executeUpdate("ZRUpdateSyncNowCount", new Object[][] {{"CONNECTIONID", connId}, {"SYNCNOWCOUNT", Integer.valueOf(syncNowCount+1)}}, new RptSQLAdapter(connId));
		
		List objIdList= new ArrayList();
		objIdList = getZRTableList(connId);
		for(Object objId: objIdList){
			updateZRCloudDBSyncDetailsTable((Long)objId, Integer.valueOf(0));
			
		}	
		long millisecs = Integer.valueOf(ZDBGlobalSettings.get("clouddb.import.schedule.starttime", "120000")).intValue();
		String schName = ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs);
		ZDBSchedulerUtil.updateSchedule(Long.toString(connId), "java.lang.String", schName, serviceName == 6 ? ZRLocalDBImportScheduleTask.LOCALDB_SYNC_NOW_DETAILS : ZRCloudDBImportScheduleTask.CLOUDDB_SYNC_NOW_DETAILS, true, null, zuId, null, true, CloudDBConstants.ZR_DB_CONNECTOR_THREADPOOL_NAME);
	}

	public static  JSONObject getColumnAndPermissionDetails(Long viewId, HttpServletRequest request) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		ZDBGridRequest gridReq = new ZDBGridRequest(req, null);
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, gridReq);
        ZDBGrid grid = new ZDBTableGrid("dg", "11", vc, gridReq);
        JSONObject jsonResp = new JSONObject();
        grid.generateHeaderScript(jsonResp);
        grid.generatePermissionScript(jsonResp);
        return jsonResp;
	}

	public static Boolean isHourlySchAllowed(Long zuId, ZDBRequest req) throws Exception {
		// Only a free plan without the per-user hourly enablement is refused. Every other plan is
		// allowed.
		if(ZDBPaymentAPI.isFreePlan(zuId, req) && !ZDBIntegrationUtil.userEnableForHourlySchedule(zuId, req)) {
			return false;
		}
		return true;
	}

	public static Boolean checkAndRemoveHourlySch(Long connId, Long zuId, ZDBRequest req) throws Exception {
		Object[] scheduleDet =  ZDBImportSchedule.getScheduleType(connId, "CLOUDDB_IMP_SCHEDULE_DETAILS");
		Boolean isRemoved = false;
		if(scheduleDet != null) {

			// Only schedules with an "HOURS" unit are removed, by setting the name to "none". The
			// method returns true only when that removal happened.
			if((scheduleDet[1]!= null) && (scheduleDet[1].equals("HOURS"))) {
				if(isHourlySchAllowed(zuId, req)) {
					return isRemoved;
				}
				LOGGER.log(Level.INFO, "Hourly scheduled disabled for connection id::" + connId);

				updateCloudDBSyncSchedule(connId, "none", null, null);
				isRemoved = true;
			}
		}
		return isRemoved;
	}
	
	public static String batchFilesAndImport(Long connId, Long objId, String query, String[] cloudSourceTableName, String viewName, JSONObject params, ZDBRequest req) throws Exception {
		
		DBConnection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
		    conn = getConnection(connId,true);
			int dbtype = getDBTypeFromConnId(connId);
			validateSelectQuery(req, query);
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			
			// DB types whose config flag is "TRUE" get Integer.MIN_VALUE, which MySQL's JDBC
			// driver reads as row-by-row streaming. All others use the per-user fetch size.
			if(DbTypeUtil.getDBTypeObj(dbtype).getString("SET_FETCHSIZE_AS_INTEGER_MIN_VALUE").equals("TRUE")) {
				stmt.setFetchSize(Integer.MIN_VALUE);
			}
			else {
				stmt.setFetchSize(getFetchSizeForUser(req));
			}
			
			long queryTimeout = Long.parseLong(ZDBUserProps.getUserProp("clouddb.query.execute.timeout", req, ZDBGlobalSettings.get("clouddb.query.execute.timeout")));
		    if(setQueryTimeOutForDB(dbtype)) {
		    	LOGGER.log(Level.INFO, " Setting query timeout: "+queryTimeout);
				// The driver-side timeout is in seconds and is only set for DB types that support
				// it. The thread wait below applies to every type.
				stmt.setQueryTimeout((int)(queryTimeout/(long)1000));
			}
		    // Run the query in a separate thread so that it can be cancelled when it exceeds the timeout
		    QueryTimeout qt = new QueryTimeout(query, stmt);
		    Thread t = null;
		    // The lock is taken before the worker starts, and the worker can only notify after
		    // wait() releases it, so the wake-up cannot be lost. Both the start and the wait must
		    // stay inside this block.
		    synchronized(qt) {
			    t = new Thread(qt);
	 	    	t.start();
		    	// queryTimeout is in milliseconds. The wait allows 10% extra so the driver's own
		    	// timeout can fire first: 300000 gives setQueryTimeout(300) and a wait of 330000
		    	// ms. A value of 0 makes wait() block until the worker notifies.
		    	qt.wait(queryTimeout + queryTimeout/10);
		    }
		    // Reaching here means the query either threw or is still running. Cancelling is only
		    // tried in the second case, when no SQLException was recorded.
		    if(!qt.isQueryExcuted) {
		    	LOGGER.log(Level.INFO, "Cancelling Statement");
				if(qt.sqlEx == null) {
					if(conn.cancelStatementImplented()) {
						LOGGER.log(Level.INFO, "Cancelling via another query");
						conn.cancelStatement();
					} 
					else {
						LOGGER.log(Level.INFO, "Using statement cancel");
		    			stmt.cancel();
		    		}
		    	}
		    	ZDBException ex = new ZDBException(QUERY_EXECUTE_ERROR, new Object[]{qt.sqlEx != null ? qt.sqlEx.getMessage() : "Called Cancel On Statement."}, qt.sqlEx);
				String errorMsg = com.adventnet.zoho.db.qa.RequestLogUtil.logException(req, ex, true).getMsgForClient(req);
				updateImportAudit(objId, errorMsg, "QUERYFAILED", 2, (String) params.get("SCHEDULEIMPORTTYPE"),req);
				return "error_"+objId; 	
		    }
		    
		    rs = qt.rs;
			WriteData wd = null;
			User user = IAMUtil.getCurrentUser();
			// When non-null, cloudSourceTableName must hold at least two entries: table name
			// first, then schema.
			String tableName = cloudSourceTableName != null ? cloudSourceTableName[0] : null;
			String schema = cloudSourceTableName != null ? cloudSourceTableName[1] : null;
			wd = new WriteData(conn, rs, objId, false, tableName, schema, viewName, query, params, user, req);
			Thread write = null;
			long fileWriteTimeout = 0;
		    // This follows the same handshake as the query thread: the timeout is read and the
		    // writer started while holding wd's lock, then the wait releases it.
		    synchronized(wd) {
			    write = new Thread(wd);
	 	    	fileWriteTimeout = Long.parseLong(ZDBUserProps.getUserProp("clouddb.file.write.timeout", req, ZDBImportUtil.getImportZuid(req), ZDBGlobalSettings.get("clouddb.file.write.timeout")));
	 	    	write.start();
		    	wd.wait(fileWriteTimeout);
		    }
		    // Neither completed nor failed within fileWriteTimeout. The writer is interrupted and
		    // given 1/100 of that time to stop, for example 600000 ms gives a join of 6000 ms. If
		    // it still has not reported the interrupt, the connection is killed.
		    if(!wd.isCompleted && wd.exception == null) {
		    	write.interrupt();
				write.join(fileWriteTimeout/100);
				if(!wd.isInterrupted) {
					LOGGER.log(Level.SEVERE," "+"Killing SSH Tunnel for Connection Id:  " +connId);
		            conn.killConnection();
					LOGGER.log(Level.SEVERE," "+"SSHTunnel abruptly killed for Connection Id:  " +connId);
		        }
				ZDBException ex = new ZDBException(DATA_FETCH_SCHEDULE_TIMEOUT_ERROR, new Object[] {wd.hm.get("SUPPORT_MAID_ID")}, null);
				String errorMsg = com.adventnet.zoho.db.qa.RequestLogUtil.logException(req, ex, true).getMsgForClient(req);
				updateImportAudit(objId, errorMsg, "QUERYFAILED", 2, (String) params.get("SCHEDULEIMPORTTYPE"),req);
				return "error_"+objId;  	
		    }
		    return wd.impStr;
		}  catch(Exception ex) {
			String errorMsg = com.adventnet.zoho.db.qa.RequestLogUtil.logException(req, ex, true).getMsgForClient(req);
			updateImportAudit(objId, errorMsg, "QUERYFAILED", 2, (String) params.get("SCHEDULEIMPORTTYPE"), req);
			return "error_"+objId;
		} finally {
			if(rs != null) {
				rs.close();
			}
			if(stmt != null) {
				stmt.close();
			}
			if(conn != null) {
				conn.close();
			}
		}
	}
}
