/*
 * Scheduled ZRTask that generates snapshots for recent items and then for queued items, using one
 * ZDBSnapshotGenerationUtil per run.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.za.util.ZDBSnapshotGenerationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates snapshots for the recent items and also picks new snapshots from the queue and generates them.
 * 
 */
public class ZROPSnapshotMandatoryGenTask extends ZRTask {

	public void executeTask(TaskContext taskContext) throws Exception {
		// Uses ZDBSnapshotGenerationTask's logger name, so messages from both snapshot tasks go to
		// the same logger.
		Logger LOGGER = Logger.getLogger(ZDBSnapshotGenerationTask.class.getName());
		try {
			ZDBSnapshotGenerationUtil snap = new ZDBSnapshotGenerationUtil();
			snap.generateSnapShotsforRecentItems();
			// Runs only if the recent-items step returned normally; an exception there skips the
			// queue step and is logged below.
			snap.generateSnapshotsFromQueue(true);
		} catch (final Exception e) {
			LOGGER.log(Level.INFO, "---ZROPSnapshotMandatoryGenTask FAILED -->" + e.getMessage());
			e.printStackTrace();
		}
		LOGGER.log(Level.INFO, "---------- ZROPSnapshotMandatoryGenTask COMPLETED SUCCESSFULLY -->");
	}
}
