/*
 * A scheduled transactional task that re-imports a connection's OData tables. executeTask first
 * resolves a per-user timeout and runs the transaction under it. executeTaskInTxn chooses between
 * a single-object sync, a scheduled sync of every table and a sync-now run, importing each object
 * through importScheduleSingleTable. createMonitorSchedule joins the successful import strings
 * into a one-time ZRODataSyncMonitorScheduleTask. When every table of a scheduled run fails, a
 * failure counter advances and a warning mail may go out.
 */
package com.adventnet.zoho.db.odatafeed;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRODataImportScheduleTask extends TxnTask implements ODataConstants, SQLQueryColConstants, LocalDatabaseErrorCodes 
{
	private static final Logger LOGGER = Logger.getLogger(ZRODataImportScheduleTask.class.getName());
	/**
	 * The third element of each descriptor is the input key that tells a scheduled run from a
	 * sync-now run; this one is also used to cancel the schedule.
	 */
	public static final String[] ODATA_IMP_SCHEDULE_DETAILS = { "ZRODataImportScheduleTask", "com.adventnet.zoho.db.odatafeed.ZRODataImportScheduleTask", "ODATA_IMP_SCHEDULE_DETAILS" };
	public static final String[] ODATA_SYNC_NOW_DETAILS = { "ZRODataImportScheduleTask", "com.adventnet.zoho.db.odatafeed.ZRODataImportScheduleTask", "ODATA_SYNC_NOW_DETAILS" };
	@Override
	public void executeTask(TaskContext taskContext) throws Exception 
	{
		Long zuid = taskContext.getOwnerZUID();
		// Integer.valueOf throws NumberFormatException on a non-numeric setting; a result of -1
		// falls back to the global default of 3600.
		int timeout = Integer.valueOf(ZDBGeneralUtil.getValueInKeyValuePair(zuid, "zdb.clouddb.datafetch.timeout", ":"));
		if(timeout == -1)
		{
			timeout = Integer.valueOf(ZDBGlobalSettings.get("zdb.clouddb.datafetch.timeout.default","3600"));
		}
		super.executeTask(taskContext, timeout);		
	}

	@Override
	public void executeTaskInTxn(TaskContext taskContext) throws Exception 
	{
		LOGGER.log(Level.INFO, "OData scheduled import started....");		
		User user = IAMUtil.getCurrentUser();
		Long zuId = user.getZUID();
		ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "ODATA_IMP_SCHEDULE_DETAILS", zuId);
		HashMap<String,String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
		Long connId = null;
		Long objId = null;
		if(varValMap.isEmpty())
		{
			throw new RuntimeException("Default_Task_Inputs should not be empty here");
		}
		Boolean isSyncNow = false;
		// The schedule key wins over the sync-now key; if neither is present, connId stays null
		// and the explicit CONNECTIONID/OBJID path below runs.
		if(varValMap.get("ODATA_IMP_SCHEDULE_DETAILS") != null) {
			connId = Long.parseLong(varValMap.get("ODATA_IMP_SCHEDULE_DETAILS"));
		}
		else if(varValMap.get("ODATA_SYNC_NOW_DETAILS") != null) {
			connId = Long.parseLong(varValMap.get("ODATA_SYNC_NOW_DETAILS"));
			isSyncNow = true;
		}
		if(connId == null)
		{
			// Long.parseLong throws NumberFormatException when the key is absent, because it
			// receives null.
			connId = Long.parseLong(varValMap.get("CONNECTIONID"));
			if(connId == null)
			{
				throw new RuntimeException("Specify valid connId to sync with datasource");
			}		
			objId = Long.parseLong(varValMap.get("OBJID"));
			if(objId == null)
			{
				throw new RuntimeException("Specify valid objId to sync with datasource");
			}
			String impStr = null;
			// The object's sync-details row is updated with 0 before its import, as the scheduled
			// loop does for each object.
			ZRODataAPI.updateZRODataSyncDetailsTable(objId, 0);
			impStr = importScheduleSingleTable(connId, objId, req);
		}
		else
		{	
			// Only scheduled runs check the hourly schedule; when checkAndRemoveHourlySch reports
			// a removal, the task ends without importing.
			if(!isSyncNow) {
				Long dbId = ZRODataAPI.getDbIdFromConnId(connId);
				Long dbAdminZuid = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
				Boolean isRemoved = ZRODataAPI.checkAndRemoveHourlySch(connId, dbAdminZuid, req);
				if(isRemoved)
				{
					return;
				}
			}
			List objIdList = new ArrayList();

			objIdList=  ZRODataAPI.getZRTableList(connId);
			// A null table list or a closed user sets the connection's schedule to "none" and
			// stops.
			if(objIdList == null || ZDBZIDUtil.isClosedUser(zuId)){
				ZDBSchedulerUtil.updateSchedule(Long.toString(connId), "none", ODATA_IMP_SCHEDULE_DETAILS, true, zuId);	
				LOGGER.log(Level.INFO, "OData import schedule cancelled for user::"+zuId);
				return;
			}	
			JSONArray objIdArr = new JSONArray(objIdList);
			String impStr[] = new String[(objIdArr.length())];
			int count = 0;
			for(int i = 0; i < objIdArr.length() ; i++) 
			{	
				objId = objIdArr.getLong(i);
				// Sync-now runs leave the per-object sync-details rows untouched.
				if(!isSyncNow) {
					ZRODataAPI.updateZRODataSyncDetailsTable(objId, 0);
				}
				String impString = importScheduleSingleTable(connId, objId, req);
				if(impString != null)
				{
					impStr[count] = impString;
					count++;
				}				
			}
			if(count != 0) {
				createMonitorSchedule(connId, impStr, isSyncNow, zuId);
			}
			else if (count == 0 && objIdArr.length() > 0 && !isSyncNow) {
				int failurecount = 0;
				String sql = SQLQueryAPI.getSQLString("ZRODataGetFailureCountFailWarnMailCnt",new Object[][]{{"CONNECTIONID", connId}});
				Object[] res = SQLQueryAPI.getFirstResultAsArray(sql, null);
				int failCountInTbl = (int) res[0];
				int warnCount = (int) res[1];
				// The counter advances until one step before warnCount, then resets to 0 as the
				// mail is sent. With warnCount 3: stored 0 becomes 1, 1 becomes 2, and 2 becomes 0
				// with a mail.
				if(failCountInTbl < warnCount-1) {
					failurecount = failCountInTbl+1;
				}
				String sql1 = SQLQueryAPI.getSQLString("ZRODataUpdateLastSyncTimeAndFailureCount",new Object[][]{{"CONNECTIONID", connId},{"FAILURECOUNT", failurecount}});
				SQLQueryAPI.executeUpdate(sql1, null);
				if(failCountInTbl >= warnCount-1)
				{
					// A mail error is only logged, so it does not end the task after the counter
					// update.
					try 
					{
						ZRODataSyncMonitorScheduleTask.sendWarningMailAndNotification(connId, warnCount, zuId, req);
					} catch (Exception e) {
						LOGGER.log(Level.INFO, "Error while sending sync failed warning mail to user"+zuId);
					}
				}
			}
		}
		LOGGER.log(Level.INFO, "OData scheduled import ended....");
	}

	/**
	 * Reads the object's stored query details, takes the table name from entry 1, and forces
	 * DATAFETCHTYPE 2. It sets ODATASOURCETABLENAME to a one-element array holding the root URL.
	 * Credentials use the same layout as the batch task. It returns batchFilesAndImport's result,
	 * and callers count null as a failure.
	 */
	public static String importScheduleSingleTable(Long connId, Long objId, ZDBRequest req) throws Exception 
	{	
		String sql = SQLQueryAPI.getSQLString("ZRGetODataQueryDetFrmImpProp", new Object[][] {{"OBJID", objId}});
		Object[] queryDet = SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId) );
		JSONObject params = ZRODataAPI.setBatchImpParams(connId, objId, req);
		Object authCred[] = new Object[5];
		params.put("DATAFETCHTYPE",2);
		String tableName = (String)queryDet[1];
		Object[] details = ZRODataAPI.getODataDetailsForConnId(connId);
		String rootURL = details[0].toString();
		int authType = (Integer) details[3];
		authCred[0] = authType;
		authCred[1] = details[1].toString();
		authCred[2] = details[2].toString();
		if(authType == 2 || authType == 3)
		{
			authCred[3] = details[4];
			authCred[4] = details[5];				
		}
		JSONArray odataSourceTblName = new JSONArray();
		odataSourceTblName.put(rootURL);
		params.put("ODATASOURCETABLENAME", odataSourceTblName);
		LOGGER.log(Level.INFO, "OData Scheduled import batch params are connId="+connId+"\tobjId="+objId+"\tQuery="+rootURL+"\tparams="+params);
		return ZRODataAPI.batchFilesAndImport(connId, objId, rootURL, authCred, tableName, null, params, req);
	}
	
	/**
	 * Joins the non-null import strings with commas: ["a", null, "b"] gives "a,b", and an all-null
	 * array gives "".
	 */
	public static void createMonitorSchedule(Long connId, String impStr[], Boolean isSyncNow, Long zuId) throws Exception {
		JSONObject monitorParams = new JSONObject();
		monitorParams.put("CONNECTIONID", connId);		
		monitorParams.put("ISSYNCNOW", isSyncNow);
		String impString = "";
		boolean isFirst = true;
		for(int i=0; i < impStr.length; i++)
		{
			if(impStr[i] == null)
			{
				continue;
			}
			if(!isFirst)
			{
				impString += ",";
			}
			impString += impStr[i];
			isFirst = false;
		}		
		monitorParams.put("IMPSTR", impString);
		// The setting, default 120000, is parsed as an int and widened to long before it names the
		// one-time scheduler.
		long millisecs = Integer.valueOf(ZDBGlobalSettings.get("clouddb.import.schedule.starttime","120000"));	
		String schedulerName = ZDBSchedulerUtil.getOneTimeSchedulerName(millisecs);
		// The monitor task receives the JSON as a string input under its own descriptor, scheduled
		// for zuId.
		ZDBSchedulerUtil.updateSchedule(monitorParams.toString(), "java.lang.String", schedulerName, ZRODataSyncMonitorScheduleTask.ODATA_SYNCMONITOR_DETAILS, zuId);						
	}
}
