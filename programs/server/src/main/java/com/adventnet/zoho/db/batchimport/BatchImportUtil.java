/*
 * Serves the batch-import management actions and helper queries for scheduled imports.
 * executeInTxn reads ZDBACTION and sends the request to one static handler, which runs named SQL
 * through SQLQueryAPI and writes a JSON reply straight to the response writer. Stop, delete and
 * retry all begin from the same sync rows, found by instance id: the sync status and, for stop and
 * retry, the stored import string and the import type derived from it. The remaining static
 * helpers are called from outside this class; they check the per-view queue limit and report
 * file-upload details and upload progress.
 */
package com.adventnet.zoho.db.batchimport;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.TxnAction;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zoho.reports.framework.query.NewTxnAndSqlLogBinDets;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class BatchImportUtil extends TxnAction implements SQLQueryColConstants
{

	/**
	 * Read once when the class loads, with a default of 5; a setting that is not an integer makes
	 * Integer.valueOf throw, so the class fails to initialise.
	 */
	public static final int MAXSCHEDULEALLOWED = Integer.valueOf(ZDBGlobalSettings.get("batch.import.queue.limit","5"));
	
	/**
	 * Each known action writes its own body to the response and returns null so Struts forwards
	 * nowhere; any other action falls through to a generic response built from an empty map.
	 */
	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
		String action = req.getRequiredParam("ZDBACTION");
		HashMap<String, Object> hm = new HashMap<>();
		if(action.equals("GETDBIMPORTDETAILS"))
		{
			long dbId = req.getRequiredLongParam("DBID");
			Object resp = getImportDetails(dbId);
			Gson gson = new Gson(); 
		    // The explicit List<Object[]> type makes Gson write each row as a JSON array inside
		    // one outer array.
		    Type type = new TypeToken<List<Object[]>>(){}.getType();
		    Object jsonObj =  gson.toJson(resp, type); 
			response.getWriter().write(jsonObj.toString());
			return null;
		}
		else if(action.equals("STOPIMPORT"))
		{
			Long instanceID = req.getRequiredLongParam("INSTANCEID");
			PrintWriter out = response.getWriter();
			long dbId = req.getRequiredLongParam("DBID");
			stopImportScheduler(instanceID,dbId,out);
			return null;
		}
		else if(action.equals("DELETEIMPORT"))
		{
			Long instanceID = req.getRequiredLongParam("INSTANCEID");
			PrintWriter out = response.getWriter();
			long dbId = req.getRequiredLongParam("DBID");
			deleteImportScheduler(instanceID,dbId,out);	
			return null;
		}
		else if(action.equals("RETRYIMPORT"))
		{
			Long instanceID = req.getRequiredLongParam("INSTANCEID");
			PrintWriter out = response.getWriter();
			long dbId = req.getRequiredLongParam("DBID");
			retryImportScheduler(instanceID,dbId,req,out);				
			return null;
		}
		return WebViewAPI.sendResponse(request, response, true, null, hm);
	}
	
	
	public static Object getImportDetails(Long dbId) throws Exception{
		// The adapter is built from the database id here, while the other queries key their
		// adapter on the instance or view id.
		String sql = SQLQueryAPI.getSQLString("GetDBBatchImportDetails",new Object[][] { {"DBID",dbId } }, true);
		ArrayList<Object[]> impDetails = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
		return impDetails;
	}
	
	
	public static void stopImportScheduler(Long instanceID,Long dbId,PrintWriter out) throws Exception{
		// Three lookups run in order, because the import type is found from the stored import
		// string, which is itself found by instance id.
		String sql = SQLQueryAPI.getSQLString("GetSyncStatus",new Object[][] { {"INSTANCEID",instanceID} });
		Integer status = ((Integer)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(instanceID)));
		sql = SQLQueryAPI.getSQLString("GetSyncImportString",new Object[][] { {"INSTANCEID",instanceID} });
		String impStr = ((String)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(instanceID)));
		sql = SQLQueryAPI.getSQLString("GetImportTypeFromImportString",new Object[][] { {"IMPORT_STR",impStr} });
		String importType = ((String)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(instanceID)));

		// TRUNCATEADD and DELETEUPDATEADD imports are left untouched
		if(importType != null && (importType.equals("TRUNCATEADD") || importType.equals("DELETEUPDATEADD"))) {
			// This early return writes no response body, so the caller gets an empty reply.
			return;
		}

		if(status!=null)
		{
			// A status of 1 is moved to 8 and every other non-null status to 3; a null status
			// means no sync row, so nothing is updated.
			if(status.equals(1)){
				ZDBBatchImportHandler.updateSyncStatus(8,instanceID);
			}else{
				ZDBBatchImportHandler.updateSyncStatus(3,instanceID);
			}
		}
		JSONObject result = new JSONObject();
		result.put("INSTANCEID",String.valueOf(instanceID));
		result.put("DBID",String.valueOf(dbId));
		// The message depends only on whether a status row existed, not on which status it was.
		if(status!=null)
		{
			result.put("MESSAGE", "Import Process paused successfully");	
		}
		else
		{
			 result.put("MESSAGE", "Import already completed successfully");
		}
		out.write(result.toString());
	}
	
	public static void deleteImportScheduler(Long instanceID,Long dbId,PrintWriter out) throws Exception{
		String sql = SQLQueryAPI.getSQLString("GetSyncStatus",new Object[][] { {"INSTANCEID",instanceID} });
		Integer status = ((Integer)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(instanceID)));
		// When the status is 1 the rows are kept and only marked with status 4, in a transaction
		// of their own.
		if(status != null && status.equals(1)){
			sql = SQLQueryAPI.getSQLString("UpdateBacthImportStatus",new Object[][] { {"STATUS",4},{"INSTANCEID",instanceID} });
			SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(instanceID),new NewTxnAndSqlLogBinDets(false));

		}else{
			// The DFS file ids must be read before DeleteSyncEntries removes the rows that
			// reference them; the file delete is skipped when the list is empty.
			sql = SQLQueryAPI.getSQLString("GetDFSFileIds",new Object[][] { {"INSTANCEID",instanceID} });
			List dfsIds = SQLQueryAPI.getAsList(sql,1, new RptSQLAdapter(instanceID));
			if(dfsIds.size()>0){
				DFSUtil.deleteDFSFiles(dfsIds);			
			}  
			sql = SQLQueryAPI.getSQLString("DeleteSyncEntries",new Object[][] { {"INSTANCEID",instanceID} });
			SQLQueryAPI.execute(sql, new RptSQLAdapter(instanceID));
		}
		JSONObject result = new JSONObject();
		result.put("INSTANCEID",String.valueOf(instanceID));
		result.put("DBID",String.valueOf(dbId));
		result.put("MESSAGE",  "Import Process deleted successfully");
		out.write(result.toString());
	}
	
	public static void retryImportScheduler(Long instanceID,Long dbId,ZDBRequest request,PrintWriter out) throws Exception{
		 // The caller's thread-local context is saved so the finally block can restore it after
		 // this method switches the domain.
		 Object threadLocal = APIFactoryProvider.getThreadLocalAPI();
		 try
		 {		
			String sql = SQLQueryAPI.getSQLString("GetDBIDforSync",new Object[][] { {"INSTANCEID",instanceID} });
			// The database id is read from the sync row rather than taken from the dbId argument,
			// which is only echoed back in the reply.
			Long dbID = Long.parseLong(SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(instanceID)).toString());
			Long zuid = ZDBZIDUtil.getZUIDFromDBId(dbID, request);
			Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuid, request);
			// Later queries and the new scheduler run under the service org of the database owner,
			// found through the owner's zuid.
			APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(zsoId.toString());
			sql = SQLQueryAPI.getSQLString("GetSyncImportString",new Object[][] { {"INSTANCEID",instanceID} });
			String impStr = ((String)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(instanceID)));
			sql = SQLQueryAPI.getSQLString("GetImportTypeFromImportString",new Object[][] { {"IMPORT_STR",impStr} });
			String importType = ((String)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(instanceID)));

			if(importType != null && (importType.equals("TRUNCATEADD") || importType.equals("DELETEUPDATEADD"))) {
				return;
			}

			// With no stored import string there is nothing to reschedule, yet the same "will
			// start" message is still sent with the old instance id.
			if(impStr == null){
				 JSONObject result = new JSONObject();
				 result.put("INSTANCEID",String.valueOf(instanceID));
				 result.put("DBID",String.valueOf(dbId));
				 result.put("MESSAGE","Data Refetch will start in few seconds");	
				 out.write(result.toString());		
			}else{
				// A one-element array lets the anonymous callback hand back the new instance id,
				// since it cannot assign a local variable.
				final Object[] instanceIDArr = new Object[1];
				ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
				{
					public boolean executeCode(Object callBackData) throws Exception
					{
						instanceIDArr[0] = DataUploadHandler.createOneTimeScheduler(impStr,zuid);
						return true;
					}
				}; 
				ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
				 Long newInstanceID = (Long)instanceIDArr[0];
				 // With the default 120000 ms, a retry at time T sets TIMEOFEXEC to T + 120000,
				 // two minutes later.
				 long scheduleTime = Integer.valueOf(ZDBGlobalSettings.get("batch.import.schedule.starttime","120000"));
				 sql = SQLQueryAPI.getSQLString("UpdateNewInstanceIDOnRetry",new Object[][] { {"INSTANCEID",newInstanceID},{"IMPORT_STR",impStr},{"TIMEOFEXEC",System.currentTimeMillis() + scheduleTime} });
			 	 SQLQueryAPI.executeUpdateInNewTxn(sql, new RptSQLAdapter(instanceID),new NewTxnAndSqlLogBinDets(false));
				 // The old schedule is removed only after the new instance id has been stored, and
				 // the reply carries the new id.
				 ZDBSchedulerUtil.deleteSchedule(instanceID);			 
				 JSONObject result = new JSONObject();
				 result.put("INSTANCEID",String.valueOf(newInstanceID));
				 result.put("DBID",String.valueOf(dbId));
				 result.put("MESSAGE","Data Refetch will start in few seconds");			 
				 out.write(result.toString());
			}	
		 }finally
		 {
		     // Runs on every path, including the early return and any exception.
		     APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
		 }
	}
	
	public static boolean isNewImportAllowed(Long viewId, Long dbId, Long zuId) throws Exception { 
		// A null or -1 view id asks for no queue check, so the import is always allowed.
		if (viewId == null || viewId.equals(-1L)) {
			return true;
		}
		final String sql = SQLQueryAPI.getSQLString("GetScheduledSyncEntries",new Object[][] { {"VIEWID",viewId} });
		final ArrayList<Object[]> impDetails = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(viewId));
		
		// A per-user limit of -1 falls back to the global queue limit
		final int userLimit = Integer.valueOf(ZDBGeneralUtil.getValueInKeyValuePair(zuId, "zdb.batch.import.user.maxschedule",":")).intValue();
		final int maxSchedulesAllowed = userLimit != -1 ? userLimit : MAXSCHEDULEALLOWED ;

		// Example: the user setting is -1 and the global limit is 5, so a view that already has 5
		// scheduled entries gets false and one with 4 gets true.
		if(impDetails.size()>=maxSchedulesAllowed){
			return false;
		}
		return true;
	}
	
	
	public static Object getFileUploadDetails(final Long instanceId) throws Exception
	{
		final String sql = SQLQueryAPI.getSQLString("GetDFSFileDet", new Object[][] { { "INSTANCEID", instanceId } });
		final ArrayList<Object[]> fileUploadDetails = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(instanceId));
		return fileUploadDetails;
	}


	public static Long getBatchImportUploadPercentage(final Long instanceId) throws Exception
	{
		final String sql = SQLQueryAPI.getSQLString("GetFileUploadDets", new Object[][] { { "INSTANCEID", instanceId } });
		ArrayList<Object[]> impUploadDet = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(instanceId));
		Long totalBatchesCount = 0L;
		Long successBatchesCount = 0L;
		// Each row holds a batch count and its status; status 3 counts as uploaded
		for(int i = 0; i < impUploadDet.size(); i++)
		{
			// Column 1 of each row is the status and column 0 is the batch count; rows of every
			// status add to the total.
			final int status = (Integer) impUploadDet.get(i)[1];
			switch (status) 
			{
				case 2: break;
				// This assigns instead of adding, so if several rows have status 3, only the last
				// one counts.
				case 3: successBatchesCount = (Long) impUploadDet.get(i)[0];
						break;
				case 4:
				case 5: break;
			}
			totalBatchesCount += (Long) impUploadDet.get(i)[0];
		}
		// Integer division truncates: 6 of 10 batches gives 60, and 1 of 3 gives 33; an empty
		// result gives 0 instead of dividing by zero.
		final Long successPercentage = totalBatchesCount != 0? (successBatchesCount*100 / totalBatchesCount) : 0L;
		return successPercentage;
	}
}
