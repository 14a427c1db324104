/*
 * Encrypts small DFS files in place: the copy is written to the file's existing path. The update
 * query passes only the row id, so the new path and block id from the copy are not stored.
 */
package com.adventnet.zoho.db.dfs;

import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

public class SmallDFSFileEncryption extends DFSFileEncryption {

	public SmallDFSFileEncryption(boolean isFileReEncryption,
			RptSQLAdapter adapter) {
		super(isFileReEncryption, adapter);
	}

	@Override
	protected String getQueryToUpdateFileDetailsAndDoTheNecessaryOps(
			String newFilePath, String newBlockId) throws Exception {
		return SQLQueryAPI.getSQLString("ZRUpdateDFSEncryptionStatus", new Object[][] {new Object[] {"ID",dfsDetails.pkId}});
	}

	@Override
	protected DFSFileDetailsHolder getDFSFileDetailsObject(Object[] objArray) {
		// Columns are mapped as 1 for zuid, 0 for row id, 2 for block id and 3 for path. No db id
		// is read, so dbId stays null.
		return new DFSFileDetailsHolder((Long)objArray[1],(Long)objArray[0],(String)objArray[2],(String)objArray[3]);
	}

	@Override
	protected String getFilePathToStoreDFSFile() {
		// Returning the current path means the encrypted copy is written over the original's
		// location.
		return dfsDetails.dfsFilePath;
	}

	@Override
	protected String getQueryToFetchDFSFileDetails(Long qryFecthLimit, Long qryFetchParam)
			throws Exception {
		return SQLQueryAPI.getSQLString("ZRGetUnEncryptedSmallDFSFiles", new Object[][] {new Object[] {"LIMIT",qryFecthLimit}, new Object[] {"VALUE", qryFetchParam}});
	}

	
}
