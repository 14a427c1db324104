/*
 * Scheduled job that pops up to 50 queued file ids from a Redis list and reads each stored file.
 * It joins their contents under one CSV header, imports that text through TestEngine and then
 * deletes the files. If anything fails before the import finishes, the popped ids are pushed back
 * onto the list so a later run retries them.
 */
package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.zoho.bi.serverframework.redis.command.RedisAPI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QAResultUploadSchedule extends ZRTask {

	public static final Logger LOGGER = Logger.getLogger(QAResultUploadSchedule.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws Exception {
		try {
			uploadData();
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static void uploadData() throws Exception {
		ArrayList<Long> dfsList = new ArrayList<>();
		boolean imported = false;
		try {
			int dataSize = 0;
			// Both settings must be numeric; a missing or non-numeric value throws before any id
			// is popped.
			Long dataStoragedbId = Long.parseLong(ZDBGlobalSettings.get("QATCSRESULTDBID"));
			Long dataStorageObjId = Long.parseLong(ZDBGlobalSettings.get("QATCSRESULTOBJID"));
			StringBuilder data = new StringBuilder();
			data.append("TESTCASEID,CMD,RESULT,MESSAGE,Modified Time,VALIDATOR,FileName,MILESTONE_NAME,DATABASE,AQLRESULT,JSONRESULT,FILEFORMAT,JSERRORLOG\n");
			// At most 50 ids per run; an empty list makes rpop return null, which ends the loop
			// early.
			for(int i=0;i< 50;i++) {
				String pkid =RedisAPI.rpop(RedisConstants.GENERAL, "QA_TCSDFSID");
				if(pkid==null) {
					break;
				}
				LOGGER.log(Level.INFO, "DFSID poped from Redis : {0}", pkid);
				String line = null;
				StringBuilder stringBuilder = new StringBuilder();
				Long dfsId = Long.parseLong(pkid);
				// Recorded before the read so that an id whose file fails to load is still
				// re-queued by the catch block.
				dfsList.add(dfsId);
				try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(DFSUtil.getInputStreamForView(dfsId, dataStoragedbId, dataStorageObjId)))) {
				List<Long[]> dfsIdsToDelList = new ArrayList<>();
				dfsIdsToDelList.add(new Long[] { dfsId, dataStorageObjId });
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				}
				// Taken before this file's text is appended, so after the first file it equals the
				// header length and is non-zero. It stays 0 only when no id was popped, which
				// skips the import.
				dataSize = data.length();
				data.append(stringBuilder);
			}
			
			if(dataSize != 0) {
				TestEngine.importTblDataAppend(data);
				TestEngine.importTblDataUpdateadd(data);
				// Set before deletion, so if only the delete fails the ids are not re-queued and
				// the same data is not imported again.
				imported = true;
				deleteDFSFile(dfsList, dataStoragedbId, dataStorageObjId);
			}
			
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Error in uploadData in QAResultUploadSchedule",e);
			// Results not yet imported go back to the queue for the next run.
			for(int i=0; !imported && i<dfsList.size(); i++) {
				RedisAPI.lpush(RedisConstants.GENERAL, "QA_TCSDFSID", String.valueOf(dfsList.get(i)));
			}
			throw e;
		}
	}
	
	public static void deleteDFSFile(ArrayList<Long> dfsList, Long dataStoragedbId, Long dataStorageObjId) throws Exception {
		try {
			DFSUtil.deleteDFSFilesBasedOnZDBDFSDBObject(dfsList, dataStoragedbId, dataStorageObjId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error in deleteDFSFile in QAResultUploadSchedule",e);
			throw e;
		}
	}
}
