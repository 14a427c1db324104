/*
 * Periodically hands CDC cleanup work to a fixed-size thread pool, one task per active configured
 * workspace. startCDCCleanup schedules this singleton on the in-memory task executor with a
 * 10-minute initial delay and a configurable period. Each run loads the active workspaces as a
 * DBID-to-ZUID map and submits a ZAOPCDCCleanupThread for each entry. A run does nothing when
 * every pool thread is busy, and shutdown stops the pool with shutdownNow.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.coldb.cleanup;

import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.columnardb.ColDBAdminUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to hold the Thread pool for the CDC Cleanup Thread.
 */
public class ZAOPCDCCleanupTask extends Thread {
    private static final Logger LOGGER = Logger.getLogger(ZAOPCDCCleanupTask.class.getName());
    /**
     * The singleton is created during class initialization, so a bad thread-count setting makes
     * parseInt fail there and surfaces as ExceptionInInitializerError.
     */
    private static final ZAOPCDCCleanupTask CLEANUP_TASK = new ZAOPCDCCleanupTask();
    private final ZAOPCDCCleanupThreadPoolExecutor cdcCleanupExecutor;
    private final int threadPoolSize;

    private ZAOPCDCCleanupTask() {
        this.threadPoolSize = Integer.parseInt(ZDBGeneralUtil.getPropFromConfiguration("zrop.coldb.cdc.cleanup.thread.count", "3"));
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows past
        // threadPoolSize; extra tasks wait in the queue.
        this.cdcCleanupExecutor = new ZAOPCDCCleanupThreadPoolExecutor(this.threadPoolSize, this.threadPoolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }

    public static ZAOPCDCCleanupTask getInstance() {
        return CLEANUP_TASK;
    }

    public void startCDCCleanup() {
        // schedule this instance so that shutdown() stops the executor actually in use
        Thread cleanupTask = this;
        cleanupTask.setName("COLDB_CDC_CLEANUP_TASK");
        // The period is in minutes, with a default of 180, so runs come 10 minutes after
        // scheduling and every 3 hours after that.
        long interval = Long.parseLong(ZDBGeneralUtil.getPropFromConfiguration("zrop.coldb.cdc.cleanup.interval.in.minutes", "180"));
        APIFactoryProvider.getZrInMemoryTaskExecutor().scheduleAtFixedRate(cleanupTask, 10L, interval, TimeUnit.MINUTES);
    }

    public void shutdown() {
        this.cdcCleanupExecutor.shutdownNow();
    }

    @Override
    public void run() {
        LOGGER.log(Level.INFO, "[CDC] Cleanup Task Invoked");
        try {
            // getActiveCount is an estimate; with the default of 3, a fourth round is skipped
            // while 3 tasks are running, and the pending queue is logged instead.
            if (this.cdcCleanupExecutor.getActiveCount() < this.threadPoolSize) {
                HashMap<Long, Long> workspaceZUIDMap = new HashMap<>();
                // Columns 1 and 2 of the named query fill the key (used as the DBID) and the
                // value; a repeated key keeps only its last value.
                SQLQueryAPI.getAsHashmap(SQLQueryAPI.getSQLString("GetAllActiveColDBConfiguredWorkspaces"), workspaceZUIDMap, 1, 2, false, ColDBAdminUtil.getColDBControllerMetaAdapter());
                for (Map.Entry<Long, Long> entry : workspaceZUIDMap.entrySet()) {
                    ZAOPCDCCleanupThread th = new ZAOPCDCCleanupThread(entry.getKey(), entry.getValue());
                    th.setName("CDC_CLEANUP_THREAD_" + entry.getKey());
                    try {
                        this.cdcCleanupExecutor.execute(th);
                    } catch (IllegalArgumentException ex) {
                        LOGGER.log(Level.INFO, "[CDC] DBId :: {0} Already in Queue", entry.getKey());
                    }
                    LOGGER.log(Level.INFO, "[CDC] DBID :: {0} Added to executor for CDC cleanup", entry.getKey());
                }
            } else {
                LOGGER.log(Level.INFO, "[CDC] Executor engaged, Current tasks :: {0}", this.cdcCleanupExecutor.getQueue().toString());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[CDC] ", e);
        }
    }
}
