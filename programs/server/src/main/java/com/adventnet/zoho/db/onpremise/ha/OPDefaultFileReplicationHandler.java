/*
 * Extends the default file replication with a periodic file merge. Calls must come in order:
 * initialize reads the delays and creates a one-thread scheduler. startReplication starts the base
 * replication, then schedules FileMergeTask on that thread. stopReplication cancels the task and
 * shuts the scheduler down before stopping the base replication. Each merge run is wrapped so that
 * one failure does not end the schedule.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.zoho.db.onpremise.ha.action.manager.OPHAHelper;
import com.adventnet.zoho.db.onpremise.ha.filemerge.FileMergeTask;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAException;
import com.zoho.mickey.ha.filereplication.DefaultFileReplicationHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import lombok.extern.java.Log;

@Log
public class OPDefaultFileReplicationHandler extends DefaultFileReplicationHandler {
    private ScheduledExecutorService mergeExecutorService;
    private long scheduleDelay;
    private long mergeScheduleInitDelay;
    private ScheduledFuture<?> mergeFuture;
    /**
     * One task object serves every run; fixed-delay scheduling on one thread never runs two merges
     * at once.
     */
    private final FileMergeTask fileMergeTask = new FileMergeTask();

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(HAConfig config, String confPath) throws HAException {
        super.initialize(config, confPath);
        // The replication delay doubles as the merge period, in minutes.
        this.scheduleDelay = OPHAHelper.getInstance().getOPHAConfig().getReplicationDelay();
        // Defaults to 0 when the property is absent, so the first merge starts as soon as
        // replication starts.
        this.mergeScheduleInitDelay = OPHAHelper.getInstance().getOpHAProps().getInt("zrop.ha.merge.schedule.initdelay", 0);
        this.mergeExecutorService = Executors.newScheduledThreadPool(1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startReplication() throws HAException {
        super.startReplication();
        // With a fixed delay, each wait is counted from the end of the previous run. For example,
        // an initial delay of 0 and a delay of 5 give a run at once, then a run 5 minutes after
        // each run ends. A delay of 0 or less makes scheduleWithFixedDelay throw.
        mergeFuture = mergeExecutorService.scheduleWithFixedDelay(this::mergeFilesTask, mergeScheduleInitDelay, scheduleDelay, TimeUnit.MINUTES);
        LOGGER.log(Level.INFO, "[HA] File merge task scheduled, first run in {0} minute( s ) then every {1} minute( s )", new Object[]{mergeScheduleInitDelay, scheduleDelay});
    }

    /**
     * Runs a single merge cycle, catching any error, since a scheduled task aborts all of its future runs when an
     * execution throws
     */
    protected void mergeFilesTask() {
        try {
            // Catches Throwable, not just Exception, because an Error escaping would also cancel
            // every later run.
            fileMergeTask.run();
        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, "[HA] File merge task threw, the schedule is kept alive", throwable);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopReplication() throws HAException {
        if (mergeFuture != null) {
            // cancel(true) interrupts a merge that is running right now, not only the future runs.
            mergeFuture.cancel(true);
            LOGGER.log(Level.INFO, "[HA] Cancelled the file merge task");
        }
        if (mergeExecutorService != null) {
            // After shutdownNow the executor accepts no new work, so starting again needs a fresh
            // initialize.
            mergeExecutorService.shutdownNow();
            LOGGER.log(Level.INFO, "[HA] Shut down the file merge executor service");
        }
        // The merge is stopped first, so no merge runs once the base replication has stopped.
        super.stopReplication();
    }
}
