/*
 * Runs one scheduled batch import in two new transactions, both driven by a handler built for the
 * task's instance. The first polls until no other import is in progress and fails after a time
 * limit. The second initialises the handler and either creates a new table (viewID -1) or imports
 * into the existing one. Each stage reports failures through handleFailure and rethrows;
 * handleSuccess runs only after the second stage succeeds.
 */
package com.adventnet.zoho.db.batchimport;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBScheduleBatchImportTask extends ZRTask implements SQLQueryColConstants {

	private static final Logger LOGGER = Logger.getLogger(ZDBScheduleBatchImportTask.class.getName());
	@Override
	public void executeTask(TaskContext taskContext) throws Exception{
		
		Long instanceID = taskContext.getInstanceId();
		Long zuid = taskContext.getOwnerZUID();
		final ZDBRequest request = new ZDBRequestInternalThreadImpl("System Schedule","internal-user@system.example",null,-2L);
		final Long startTime = System.currentTimeMillis();
		final ZDBBatchImportHandler bi = new ZDBBatchImportHandler(instanceID,request); 
		try {
			request.setAttribute("ZDB_OWNER_ZU_ID",zuid);
			request.setAttribute("ZDB_IS_SCHEDULED", true);
		  request.setAttribute("USERTAG",ZDBZIDUtil.getFullName(zuid));		  
		  bi.fetchSyncEntries();
		  request.setAttribute("ZDB_OWNER_EMAIL", ZDBZIDUtil.getEmailIdFromZUID(zuid));
		  request.setAttribute("BATCHUPDATE", true);
		  
		  final ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction(){
		    public boolean executeCode(Object callBackData) throws Exception
		    {
	   	     // Wait time is measured from startTime, taken before the first fetch, and checked
	   	     // before each sleep. With defaults of 95000 and 10000 ms, a check at 90000 ms sleeps
	   	     // to about 100000, re-fetches, and the next check throws ANOTHER_IMPORT_IN_PROGRESS
	   	     // if another import is still running.
	   	     while(bi.anotherImportInProgress)
		     {
	   	    	 Long currTime = System.currentTimeMillis();
		     		 if((currTime - startTime) > Integer.valueOf(ZDBGlobalSettings.get("default.batchimport.schedulewaittimeout","95000")))
		     		 {
		     			 throw new ZDBException(ZDBMetaDataErrorCodes.ANOTHER_IMPORT_IN_PROGRESS,new Object[]{},null);
		     		 }
		     		int sleepTime = Integer.valueOf(ZDBGlobalSettings.get("batchimport.anotherimportinprogress.sleeptime","10000"));
		     		Thread.sleep(sleepTime);
	   	        bi.fetchSyncEntries();
		     }
		    return true;
	   }
   };
   ZDBPackageAccessUtil.invokeInNewTransaction(iit, null, Integer.valueOf(ZDBGlobalSettings.get("batchimport.anotherimportinprogress.waittime","6000")));
}
  catch(Exception e){
  	LOGGER.log(Level.SEVERE, "Schedule Failed while waiting for another import which is in progress :: "+ instanceID + " for the import :: " + bi.impStr,e);
  	bi.handleFailure(request,e);
  	throw e;
  }
  final ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction(){
  public boolean executeCode(Object callBackData) throws Exception	{
  	try {
  		bi.init(request);
  		bi.scheduleStartListener();
  		Long viewID = bi.viewID;
  		if(viewID.equals(-1L)){
			bi.createTable(request);
  		}
	  	else{
	  		bi.doBatchImport(request);
	  	}		    
	  }
	  catch (Exception e){
	  	// handleFailure runs inside the import transaction before the exception leaves it.
	  	// handleSuccess is reached only when init, the start listener and the create or import
	  	// step all completed.
	  	bi.handleFailure(request,e);
	  	throw e;
	  }
		bi.handleSuccess(request);
		return true;
	}
	};
	// A per-owner key-value setting gives the timeout, and -1 selects default.batchimport.timeout.
	// A non-numeric or null value makes Integer.valueOf throw NumberFormatException before the
	// import transaction starts.
	int timeout = Integer.valueOf(ZDBGeneralUtil.getValueInKeyValuePair(zuid, "zdb.batch.import.timeout", ":"));
	if(timeout == -1){
		timeout = Integer.valueOf(ZDBGlobalSettings.get("default.batchimport.timeout","3600")) ;
	}
	ZDBPackageAccessUtil.invokeInNewTransaction(iit, null, timeout);
		return ;
	}

}
