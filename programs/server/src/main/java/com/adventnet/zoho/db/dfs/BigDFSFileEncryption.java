/*
 * Re-encrypts large DFS files by copying each one to a fresh path and then pointing its row at the
 * new path and block id. It fills the abstract hooks of DFSFileEncryption, which calls them once
 * per file after setting dfsDetails.
 */
package com.adventnet.zoho.db.dfs;

import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.logging.Level;

public class BigDFSFileEncryption extends DFSFileEncryption {

	public BigDFSFileEncryption(boolean isFileReEncryption,
			RptSQLAdapter adapter) {
		super(isFileReEncryption, adapter);
	}

	@Override
	protected String getFilePathToStoreDFSFile() {
		// The timestamp gives each run its own path, so the copy never overwrites the source file.
		// For example, dbId 5, pkId 9 and a clock of 1000 give "/5_1000_/_9_.zip".
		return "/" + dfsDetails.dbId + "_" +System.currentTimeMillis() + "_/"+ "_" + dfsDetails.pkId + "_" +".zip";
	}

	@Override
	protected String getQueryToFetchDFSFileDetails(
			Long qryFecthLimit, Long qryFetchParam) throws Exception {
		return SQLQueryAPI.getSQLString("ZRGetUnEncryptedBigDFSFiles", new Object[][] {new Object[] {"LIMIT",qryFecthLimit}, new Object[] {"VALUE", qryFetchParam}});
	}

	@Override
	protected DFSFileDetailsHolder getDFSFileDetailsObject(Object[] objArray) {
		// Maps the columns of the big-file query into the holder: index 4 is the db id, 1 the
		// zuid, 0 the row id, 2 the block id and 3 the file path.
		return new DFSFileDetailsHolder((Long)objArray[4],(Long)objArray[1],(Long)objArray[0],(String)objArray[2],(String)objArray[3]);
	}

	@Override
	protected String getQueryToUpdateFileDetailsAndDoTheNecessaryOps(
			String newFilePath, String newBlockId) throws Exception {
		// dfsDetails still holds the old block id and path here, so this log records where the
		// file was before the update.
		LOGGER.log(Level.INFO, "DFSFileEncryption::DeleteBigFile For ID:::{0}:::ZUID:::{1}:::BLOCKID:::{2}:::FILEPATH:::{3}",new Object[] {dfsDetails.pkId, dfsDetails.zuId, dfsDetails.dfsBlockId, dfsDetails.dfsFilePath});
		return SQLQueryAPI.getSQLString("ZRUpdateDFSEncryptionStatusForBigFiles", new Object[][] {new Object[] {"ID",dfsDetails.pkId}, new Object[] {"BLOCKID", newBlockId}, new Object[] {"FILEPATH",newFilePath}});
	}
}
