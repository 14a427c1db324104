/*
 * Re-writes stored DFS files through an encrypting stream, in batches of rows chosen by a subclass
 * query. encryptDFSFiles fetches a batch and hands each row to encryptFile. That method fills the
 * shared dfsDetails field and then calls the subclass hooks in order: target path, copy, then the
 * update query, which is committed in its own transaction. Because dfsDetails is overwritten for
 * every row, getDFSFileDetailsObject must run before the other hooks, and an instance handles one
 * file at a time.
 */
package com.adventnet.zoho.db.dfs;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the file where all the files in DFS will be encrypted as per the need<br>
 *
 */
public abstract class DFSFileEncryption {
	
	public static final Logger LOGGER = Logger.getLogger(DFSFileEncryption.class.getName());

	private boolean isFileReEncryption = false;
	protected RptSQLAdapter adapter = null;
	protected DFSFileDetailsHolder dfsDetails = null;
	
	protected DFSFileEncryption(boolean isFileReEncryption, RptSQLAdapter adapter) {
		this.isFileReEncryption = isFileReEncryption;
		this.adapter = adapter;
	}
	
	public void encryptDFSFiles() throws Exception{
		// The batch size comes from a global setting and defaults to 10. A non-numeric value
		// throws NumberFormatException before any work starts.
		Long qryFecthLimit = Long.parseLong(ZDBGlobalSettings.get("zr.get.unencrypted.files.query.limit", "10"));
		// Passed to the fetch query as VALUE: 1 when re-encrypting and 0 for a first-time
		// encryption.
		Long qryFetchParam = this.isFileReEncryption ? 1L : 0L;
		String fileDetailsFetchQuery = getQueryToFetchDFSFileDetails(qryFecthLimit, qryFetchParam);
		ArrayList<Object[]> fileConfig = null;
		do {
			// The same query text runs on every pass, so the loop only moves forward if processed
			// rows drop out of its result.
			fileConfig = SQLQueryAPI.getAsListOfArray(fileDetailsFetchQuery, adapter);
			for (int i = 0; i < fileConfig.size(); i++) {
				// The setting is read again before every file, so turning it off mid-batch stops
				// the whole run, not just the current file.
				Boolean isEncryptionEnabled = Boolean.parseBoolean(ZDBGlobalSettings.get("dfs.encryption.enabled", "true"));
				if(!isEncryptionEnabled) {
					/**
					 * If the DFS encryption got disabled, we don't need to encrypt any file
					 */
					return;
				}
				encryptFile(fileConfig.get(i));
				// Pauses one second between files to spread the DFS load.
				ZDBGeneralUtil.sleepFor(1000);
			}
		}while (fileConfig.size() == qryFecthLimit.longValue());
		return;
	}
	
	/**
	 * Subclass hooks: the fetch query, the row-to-holder mapping, the target path and the update
	 * query run after a successful copy. Every hook except the fetch query reads dfsDetails.
	 */
	protected abstract String getQueryToFetchDFSFileDetails(Long qryFecthLimit, Long qryFetchParam) throws Exception;
	protected abstract DFSFileDetailsHolder getDFSFileDetailsObject(Object[] objArray);
	protected abstract String getFilePathToStoreDFSFile();
	protected abstract String getQueryToUpdateFileDetailsAndDoTheNecessaryOps(String newFilePath, String newBlockId) throws Exception;
	
	/**
	 * Borrows a DFS client keyed by the file owner's zuid. It reads the current file, writes it to
	 * newFilePath through DFSUtil's encrypting stream, and returns the block id that the client
	 * reports for that write.
	 */
	protected String readAndWriteInDFSAndGetBlockId(String newFilePath) throws Exception {
		InputStream dfs_ip = null;
		DFSClient dfs = null;
		OutputStream out = null;
		OutputStream encrypted_os = null;
		
		try {
			dfs = DFSClientPool.getDFSClient(dfsDetails.zuId.toString(), "ZohoReports");
			dfs_ip = DFSUtil.readFromDFSAndGetInputStream(dfsDetails.zuId,dfsDetails.dfsFilePath,dfsDetails.dfsBlockId, isFileReEncryption,Boolean.FALSE,dfs);
			out = dfs.write(newFilePath, dfsDetails.pkId != null);
			boolean istempFile = false ;
			encrypted_os = DFSUtil.getEncryptedOutputStream(newFilePath, out, dfsDetails.zuId, istempFile);
			DFSUtil.writeIpInOut(encrypted_os, dfs_ip);
			// The block id is taken before the finally block closes the streams and returns the
			// client to the pool.
			return dfs.getBlockId();
		}finally {
			if(encrypted_os != null ) {
				try {
					encrypted_os.close();
				}
				catch(Exception ex) {
					LOGGER.log(Level.SEVERE,"DFSEncryption::error while closing the encrypted_out stream", ex);
				}
			}
			if(out != null) {
				try {
					out.close();
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE,"DFSEncryption::error while closing the dfs_out stream", ex);
				}
			}
			if(dfs_ip != null) {
				try {
					dfs_ip.close();
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE,"DFSEncryption::error while closing the dfs_in stream", ex);
				}
			}
			if(dfs != null ) {
				DFSClientPool.returnDFSClient(dfs);
			}
		}
	}
	
	private void encryptFile(Object[] objArray) throws Exception{
		try
		{
			/**
			 *  The setting is read again for every file, so that no file goes for encryption once it got disabled.
			 */
			Boolean isEncryptionEnabled = Boolean.parseBoolean(ZDBGlobalSettings.get("dfs.encryption.enabled", "true"));
			if(!isEncryptionEnabled) {
				/**
				 * If the DFS encryption got disabled, we don't need to encrypt any file
				 */
				return;
			}
			// This must come first, because every later hook and both log lines read the holder
			// set here.
			dfsDetails = getDFSFileDetailsObject(objArray);
			LOGGER.log(Level.INFO,"DFSEncryption:: Encryption Started For FileID::"+dfsDetails.pkId);
			String newFilePath = getFilePathToStoreDFSFile();
			String newBlockId = readAndWriteInDFSAndGetBlockId(newFilePath);
			String queryToUpdateDetails = getQueryToUpdateFileDetailsAndDoTheNecessaryOps(newFilePath, newBlockId);
			// Each file's update commits in its own transaction, so files already done stay
			// recorded if a later file fails.
			updateQueryInNewTransaction(queryToUpdateDetails);
			LOGGER.log(Level.INFO,"DFSEncryption:: Encryption Ended For FileID::"+dfsDetails.pkId);
			ZDBGeneralUtil.sleepFor(10);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"DFSEncryption::error while Encryption. FileID::"+dfsDetails.pkId, ex);
			updateQueryInNewTransaction(SQLQueryAPI.getSQLString("ZRUpdateDFSEncryptionErrorDetails", new Object[][] {new Object[] {"PKID",dfsDetails.pkId}, new Object[] {"ERRORINFO",ex.getMessage()}}));
		}
	}
	
	/**
	 * Wraps one update statement in a callback and runs it in a new transaction, apart from any
	 * transaction the caller holds. The query must be final so the anonymous class can capture it.
	 */
	protected void updateQueryInNewTransaction(final String updateQry) throws Exception{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			public boolean executeCode(Object transactionLock) throws Exception {
				SQLQueryAPI.executeUpdate(updateQry,adapter);
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
	}
}
