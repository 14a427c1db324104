/*
 * Runs one scheduled design sync for a single remote database and reports the outcome. It reads
 * the database id from the task's default inputs and looks up that database's connection details.
 * It marks the sync as in progress, runs the sync through RDBAction, then stores the sync time and
 * a final status with the JSON result. Last, it pushes a SYNCDESIGNCOMPLETE message to the current
 * user.
 */
package com.adventnet.zoho.db.rdb;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.wms.api.WmsApi;
import com.adventnet.zoho.db.clouddb.ZRCloudDBBatchImportTask;
import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.i18n.I18NAPI;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RDBDesignSyncTask extends TxnTask 
{
	
	/**
	 * Log records go under the batch import task's logger name, not this class's name.
	 */
	private static final Logger LOGGER = Logger.getLogger(ZRCloudDBBatchImportTask.class.getName());
	private static final String ZRREMOTEDBDESIGNSYNCSCHEDULETASK = "RDBDesignSyncTask";
	private static final String ZRREMOTEDBDESIGNSYNCSCHEDULETASKCLASS = "com.adventnet.zoho.db.rdb.RDBDesignSyncTask";
	private static final String RDB_DESIGN_SYNC_DBID = "RDB_DESIGN_SYNC_DBID";
	/**
	 * Holds, in this order, the schedule task name, the task class name and the input key that
	 * carries the database id.
	 */
	public static final String[] REMOTEDB_DESIGN_SYNC_SCHEDULE_DETAILS = {ZRREMOTEDBDESIGNSYNCSCHEDULETASK, ZRREMOTEDBDESIGNSYNCSCHEDULETASKCLASS, RDB_DESIGN_SYNC_DBID};
		
	@Override
	public void executeTaskInTxn(TaskContext taskContext) throws Exception
	{
	    LOGGER.log(Level.INFO, "Remote DB Design sync started....");
		
		try
		{
			User user = IAMUtil.getCurrentUser();
			Long zuId = user.getZUID();
			// The request carries the current user's name, email and ZUID, so the sync and the
			// i18n lookup below run as that user.
			ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "CLOUDDB_BATCH_IMP_PARAMS",zuId.longValue());
			HashMap<String, String> varValMap = taskContext.getZRDefTaskInputsVarValMap();

	        // An empty input map means the schedule was created without the DBID input. The
	        // exception is caught below, logged and rethrown.
	        if (varValMap.isEmpty())
	        {
				throw new RuntimeException("Default_Task_Inputs should not be empty here");
	        }

			String dbIdStr = varValMap.get(RDB_DESIGN_SYNC_DBID);
			// A missing DBID entry gives null here, and Long.parseLong(null) throws
			// NumberFormatException, which the catch below logs and rethrows.
			Long dbId = Long.parseLong(dbIdStr);
	
			Object[] conDet = RemoteDBAPI.getDBConnectionMapDetails(dbId);
			Long connectionID = (Long)conDet[RemoteDBConstants.CONNECTIONID];
			
			// The in-progress status is written before the sync starts. If the sync throws, the
			// catch rethrows at once and the final status update below is skipped.
			RDBAction.updateSyncDesignDetailsTable(connectionID, dbId, RemoteDBConstants.SYNCINPROGRESS);
			JSONObject result = RDBAction.syncDesign(dbId, req);

			// The sync time is read from the request after syncDesign returns, and its string form
			// must parse as a long.
			String syncTime = req.getAttribute("syncTime").toString();
			Long syncTimeLong = Long.parseLong(syncTime);
			String rdbname = (String)conDet[RemoteDBConstants.DBNAME];
			// Only an empty name is replaced by the SID entry; a null name stays null in the
			// result.
			if(rdbname != null && rdbname.equals("")){
				rdbname =  (String)conDet[RemoteDBConstants.SID];
			}
			result.put("rdbName",rdbname);
			RDBAction.updateSyncTime(dbId, syncTimeLong);

			// For example, mismatchCount 0 keeps status 3 (SYNCNOMISMATCHFOUND), and mismatchCount
			// 4 gives status 2. The status then indexes STATUSMESSAGE for the localized text.
			int status = RemoteDBConstants.SYNCNOMISMATCHFOUND;
			if(result.getInt("mismatchCount") > 0)
			{
				status = RemoteDBConstants.SYNCMISMATCHFOUND;
			}	
			result.put("lastSyncStatus",I18NAPI.g(req, RemoteDBConstants.STATUSMESSAGE.get(status)));
			
			RDBAction.updateSyncDesignDetailsTable(connectionID, dbId, status, result.toString(), syncTimeLong);
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("event", "SYNCDESIGNCOMPLETE");
			jsonObject.put("syncdetails", result);	
			// The completion event goes to the user identified by the ZUID string.
			WmsApi.sendCustomMessage(zuId.toString(), jsonObject.toString());
		}
		catch(Exception e)
		{
			// Every failure is logged and rethrown, so the caller sees the task as failed.
			LOGGER.log(Level.INFO, "Remote DB Design Sync Exception : ",e);
			throw e;
		}
	}

}
