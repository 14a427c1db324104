/*
 * A scheduled task whose executeTask writes a start message and an end message at INFO level under
 * the DFSEncryption prefix, with no other work between the two log calls.
 */
package com.adventnet.zoho.db.dfs;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZREncryptOldDFSFiles extends ZRTask{

	public static final Logger LOGGER = Logger.getLogger(ZREncryptOldDFSFiles.class.getName());

	public void executeTask(TaskContext taskContext) throws Exception {
		LOGGER.log(Level.INFO, "DFSEncryption::Old dfs files Encryption started");

		LOGGER.log(Level.INFO, "DFSEncryption::Old dfs files Encryption ended");

		return;
	}
}
