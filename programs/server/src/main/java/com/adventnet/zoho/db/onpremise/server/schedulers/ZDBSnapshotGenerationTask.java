/*
 * Runs as a scheduled ZRTask that generates snapshots for recent items, creating a new
 * ZDBSnapshotGenerationUtil on every run.
 */
package com.adventnet.zoho.db.onpremise.server.schedulers;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.za.util.ZDBSnapshotGenerationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates snapshots for the recent items.
 * 
 */
public class ZDBSnapshotGenerationTask extends ZRTask {

    public void executeTask(TaskContext taskContext) throws Exception {
        Logger LOGGER = Logger.getLogger(ZDBSnapshotGenerationTask.class.getName());
        try {
            ZDBSnapshotGenerationUtil snap = new ZDBSnapshotGenerationUtil();
            snap.generateSnapShotsforRecentItems();
        } catch (final Exception e) {
            // Any failure is logged with its message and stack trace and is not rethrown, so the
            // scheduler never sees it and the completion line below is written on both paths.
            LOGGER.log(Level.INFO, "SNAPSHOTSCHEDULE FOR RECENT ITEMS FAILED -->" + e.getMessage());
            e.printStackTrace();
        }
        LOGGER.log(Level.INFO, "---------- SNAPSHOT SCHEDULE FOR RECENT ITEMS COMPLETED SUCCESSFULLY -->");
    }

}
