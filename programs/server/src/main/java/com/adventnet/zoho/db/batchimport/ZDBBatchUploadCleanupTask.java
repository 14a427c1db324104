/*
 * Scheduled cleanup for one import. It resolves the sync instance ID for the DELIMPSTR input,
 * deletes that instance's DFS files, then deletes its sync entries. Any failure is logged with the
 * import string and rethrown to the scheduler.
 */
package com.adventnet.zoho.db.batchimport;

import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBBatchUploadCleanupTask  extends ZRTask implements SQLQueryColConstants {

	private static final Logger LOGGER = Logger.getLogger(ZDBScheduleBatchImportTask.class.getName());
	@Override
	public void executeTask(TaskContext taskContext) throws Exception{

		new ZDBRequestInternalThreadImpl("System Schedule","internal-user@system.example",null,-2L);
		HashMap<String,String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
		String importToBeDeleted = varValMap.get("DELIMPSTR");
		try{
			String sql = SQLQueryAPI.getSQLString("GetSyncInstanceID",new Object[][] { {"IMPORT_STR",importToBeDeleted} });
			Long instanceID = (Long) SQLQueryAPI.getFirstValue(sql,null);
			
			sql = SQLQueryAPI.getSQLString("GetDFSFileIds", new Object[][]{{"INSTANCEID", instanceID}});
			// Column 1 of the result holds the DFS file ids; the delete call is skipped when the
			// list is empty.
			List dfsIds = SQLQueryAPI.getAsList(sql,1,null);
			//deleting from DFS.
			if(dfsIds.size() > 0)
			DFSUtil.deleteDFSFiles(dfsIds);
			// Sync entries are deleted only after the DFS files, so a failed file delete leaves
			// the entries in place.
			sql = SQLQueryAPI.getSQLString("DeleteSyncEntries",new Object[][] { {"INSTANCEID",instanceID} });
			SQLQueryAPI.execute(sql, null);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Failure in cleaning the sync entries for tha impStr  ::"+importToBeDeleted, e);
			throw e;
		}
		return ;
	}

}
