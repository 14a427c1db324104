/*
 * Runs as a transactional task that reads a JSON job under the input key ODATA_BATCH_IMP_DETAILS.
 * It imports either the first listed OData table or all of them through importTable. importTable
 * fills in the connection's root URL and credentials and delegates to
 * ZRODataAPI.batchFilesAndImport. Non-null import strings are collected and, for a new connection,
 * handed to ZRODataImportScheduleTask.createMonitorSchedule to queue a one-time sync monitor.
 */
package com.adventnet.zoho.db.odatafeed;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.TxnTask;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.database.LocalDatabaseErrorCodes;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRODataBatchImportTask extends TxnTask implements ODataConstants, SQLQueryColConstants, LocalDatabaseErrorCodes
{
	private static final Logger LOGGER = Logger.getLogger(ZRODataBatchImportTask.class.getName());
	/**
	 * Simple class name, fully qualified class name, and the input key that executeTaskInTxn
	 * reads.
	 */
	public static final String[] ODATA_BATCH_IMP_DETAILS = { "ZRODataBatchImportTask", "com.adventnet.zoho.db.odatafeed.ZRODataBatchImportTask", "ODATA_BATCH_IMP_DETAILS" };

	@Override
	public void executeTaskInTxn(TaskContext taskContext) throws Exception 
	{
		LOGGER.log(Level.INFO, "OData batch import started....");
		User user = IAMUtil.getCurrentUser();
		Long zuId = user.getZUID();
		ZDBRequest req = new ZDBRequestInternalThreadImpl(user.getFullName(), user.getPrimaryEmail(), "ODATA_BATCH_IMP_DETAILS", zuId);
		HashMap<String,String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
		if(varValMap.isEmpty())
		{
			throw new RuntimeException("Default_Task_Inputs should not be empty here");
		}	
		String val = varValMap.get("ODATA_BATCH_IMP_DETAILS");
		JSONObject params = new JSONObject(val);
		// getLong throws JSONException if CONNECTIONID is missing or not numeric.
		Long connId = params.getLong("CONNECTIONID");
		if(connId == null)
		{
			throw new RuntimeException("Specify valid Connection Id to import data");
		}
		// Object ids are paired by position with ODATASOURCETABLENAME: entry i of one goes with
		// entry i of the other.
		JSONArray objId = (JSONArray) params.get("OBJID");
		if(objId == null)
		{
			throw new RuntimeException("Specify valid OBJID to import data");
		}
		JSONArray odataTblArray = new JSONArray();
		odataTblArray =  params.getJSONArray("ODATASOURCETABLENAME");
		
		// Sized to the table count and filled from index 0 without gaps; unused trailing slots
		// stay null and are skipped when the monitor string is joined.
		String impStr[] = new String[(odataTblArray.length())]; 
		String impString = new String();
		Boolean createMonitor = true;
		// Type 1 imports only the first table, and type 3 imports every table. Any other value
		// imports nothing and leaves createMonitor true, so a new connection then gets a monitor
		// with an empty import string.
		if((int)params.get("DATAFETCHTYPE") == 1) // To batch import particular table
		{			
			// String.valueOf before parseLong accepts the id whether the JSON holds a number or a
			// numeric string.
			impString = importTable(Long.parseLong(String.valueOf((objId.get(0)))), odataTblArray.getString(0), null, null, params, req);
			if(impString != null)
			{
				impStr[0] = impString;
			}
			else
			{
				createMonitor = false;
			}
		}
		else if((int)params.get("DATAFETCHTYPE") == 3) // batch import to batch import all the table
		{
			// count compacts the successes: with three tables where the second returns null,
			// impStr becomes [s1, s3, null].
			int count =0;
			for(int i = 0; i < odataTblArray.length() ; i++)
			{
				impString = importTable(Long.parseLong(String.valueOf((objId.get(i)))), odataTblArray.getString(i), null, null, params, req);
				if(impString != null)
				{
					impStr[count] = impString;
					count++;
				}
			}
			if(count == 0)
			{
				createMonitor = false;
			}
		}
		
		// The (Boolean) cast throws ClassCastException if ISNEWCONNECTION holds a non-boolean;
		// false is passed because this is not a sync-now run.
		if(params.has("ISNEWCONNECTION") && (Boolean) params.get("ISNEWCONNECTION") && createMonitor) {
			ZRODataImportScheduleTask.createMonitorSchedule(connId, impStr, false, zuId);
		}
	}

	/**
	 * When a table name is given, the rootURL argument is replaced by the connection's stored one.
	 * The details entries go into authCred: entry 3 as the auth type, entries 1 and 2 as strings,
	 * and entries 4 and 5 only for types 2 and 3. With a null table name, the passed rootURL is
	 * used and authCred stays all null.
	 */
	private static String importTable(Long objId, String odataTblName, String rootURL, String viewName, JSONObject params, ZDBRequest req) throws Exception 
	{	
		Long connId = params.getLong("CONNECTIONID");
		Object authCred[] = new Object[5];
		if(odataTblName != null)
		{
			Object[] details = ZRODataAPI.getODataDetailsForConnId(connId);
			rootURL = details[0].toString();
			int authType = (Integer) details[3];
			authCred[0] = authType;
			authCred[1] = details[1].toString();
			authCred[2] = details[2].toString();
			if(authType == 2 || authType == 3)
			{
				authCred[3] = details[4];
				authCred[4] = details[5];				
			}
		}	
		// The log line includes the whole params JSON.
		LOGGER.log(Level.INFO, "OData batch import batchFilesAndImport function Params are connId="+connId+"\tobjId="+objId+"\tQuery="+rootURL+"\tparams="+params);
		return ZRODataAPI.batchFilesAndImport(connId, objId, rootURL, authCred, odataTblName, viewName , params, req);		
	}
}
