package com.adventnet.zoho.db.onpremise.tools.sif;

import com.adventnet.zoho.db.onpremise.tools.sif.config.SupportInfoArchiveConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executes registered {@link ArchiveContributor} instances during SIF generation.
 * <p>
 * Contributors marked as async run in parallel in a thread pool, while
 * synchronous contributors run sequentially in priority order.
 */
public class ArchiveManager {

    private static final Logger LOGGER = Logger.getLogger(ArchiveManager.class.getName());

    /**
     * This timeout applies to each future separately and starts when that future's wait begins.
     * With three async contributors the total wait can exceed ten minutes.
     */
    private static final long ASYNC_TIMEOUT_MINUTES = 10;

    /**
     * Progress range allocated to the content-contribution phase.
     * ArchiveManager maps overall progress across {@code [PROGRESS_BASE,
     * PROGRESS_BASE + PROGRESS_RANGE]}; e.g. contributor 2 of 6 yields
     * {@code 10 + 2*80/6 = 36%}.
     */
    private static final int PROGRESS_BASE  = 10;
    /**
     * Reported values always stay between 10 (nothing done) and 90 (all done). For example, 6 of 6
     * gives 10 + 480/6 = 90.
     */
    private static final int PROGRESS_RANGE = 80;

    private final List<ArchiveContributor> contributors;
    /**
     * Tracking is off by default, so contribute() reads the tracker singleton only after
     * enableProgressTracking() has been called.
     */
    private boolean trackProgress = false;

    public ArchiveManager() {
        this.contributors = new ArrayList<ArchiveContributor>();
    }

    public void addContributor(ArchiveContributor contributor) {
        contributors.add(contributor);
    }

    /**
     * Enables {@link SupportFileProgressTracker} updates as contributors complete.
     * Call this before {@link #contribute}.
     */
    public void enableProgressTracking() {
        this.trackProgress = true;
    }

    /**
     * Executes all applicable contributors in priority order.
     * Contributors that are marked as async are submitted to a thread pool
     * first and run in parallel with each other; synchronous contributors then
     * run one by one while the async ones proceed, after which each async
     * contributor is awaited with a timeout.
     *
     * @param tempPath temporary file path for output archive
     * @param config SIF configuration
     * @param isTrimmedMode Flag for trimmed SIF
     */
    public void contribute(String tempPath, SupportInfoArchiveConfig config,
                          boolean isTrimmedMode) {
        File tempDir = new File(tempPath);
        if (!tempDir.exists()) {
            // A failed mkdirs is only logged. Contributors still run against the path and get
            // their own I/O errors.
            if (!tempDir.mkdirs()) {
                LOGGER.log(Level.SEVERE, "Failed to create temp directory: {0}", tempPath);
            }
        }

        // Sort by priority
        contributors.sort(Comparator.comparingInt(ArchiveContributor::getPriority));

        // Separate contributors that are not applicable in this mode (they are
        // skipped before anything runs), then split the rest into async (run in a
        // pool) and sync (run in order).
        List<ArchiveContributor> syncContributors = new ArrayList<>();
        List<ArchiveContributor> asyncContributors = new ArrayList<>();
        for (ArchiveContributor contributor : contributors) {
            if (!contributor.isApplicable(isTrimmedMode)) {
                LOGGER.log(Level.INFO, "Skipping contributor: {0} (not applicable in current mode)",
                    contributor.getName());
                continue;
            }
            if (contributor.isAsync()) {
                asyncContributors.add(contributor);
            } else {
                syncContributors.add(contributor);
            }
        }

        // Overall progress is spread across every contributor (PROGRESS_BASE + (completed/total) * PROGRESS_RANGE).
        final int total     = syncContributors.size() + asyncContributors.size();
        int       completed = 0;
        // Returning here also keeps reportProgress from dividing by a zero total.
        if (total == 0) {
            return;
        }
        final SupportFileProgressTracker tracker =
                trackProgress ? SupportFileProgressTracker.getInstance() : null;

        // ── Submit async contributors to run in parallel ────────────────────────
        List<java.util.concurrent.Future<?>> asyncFutures   = new ArrayList<>(asyncContributors.size());
        List<ArchiveContributor>            asyncContribNames = new ArrayList<>(asyncContributors.size());

        if (!asyncContributors.isEmpty()) {
            // There is one thread per async contributor, so none waits for a pool slot. The size
            // is never zero because of the isEmpty check above.
            ExecutorService executor = Executors.newFixedThreadPool(asyncContributors.size());
            try {
                for (ArchiveContributor asyncContributor : asyncContributors) {
                    LOGGER.log(Level.INFO, "Submitting async contributor: {0}", asyncContributor.getName());
                    final ArchiveContributor ac = asyncContributor;
                    java.util.concurrent.Future<?> future = executor.submit(() -> {
                        try {
                            ac.contribute(tempPath, config, isTrimmedMode);
                        } catch (Exception e1) {
                            LOGGER.log(Level.SEVERE, "Async contributor failed: {0}", ac.getName());
                            LOGGER.log(Level.SEVERE, "Exception details", e1);
                        }
                    });
                    asyncFutures.add(future);
                    asyncContribNames.add(asyncContributor);
                }
            } finally {
                // shutdown() stops new submissions but lets the submitted tasks finish. It does
                // not block, so the sync contributors below start at once.
                executor.shutdown();
            }
        }

        // ── Execute synchronous contributors sequentially ───────────────────────
        for (ArchiveContributor contributor : syncContributors) {
            try {
                // Progress is reported before each run, so the value repeats until the contributor
                // finishes.
                reportProgress(tracker, completed, total);
                LOGGER.log(Level.INFO, "Executing contributor: {0}", contributor.getName());
                contributor.contribute(tempPath, config, isTrimmedMode);
                completed++;
                reportProgress(tracker, completed, total);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to execute contributor: {0}", contributor.getName());
                LOGGER.log(Level.SEVERE, "Exception details", e);
                // completed also advances on failure, so progress still reaches 90 when
                // contributors fail.
                completed++;
            }
        }

        // Wait for async contributors — tick completed per future so the reported
        // progress keeps advancing instead of sitting flat for the whole wait.
        for (int i = 0; i < asyncFutures.size(); i++) {
            java.util.concurrent.Future<?> future = asyncFutures.get(i);
            ArchiveContributor asyncContributor = asyncContribNames.get(i);
            // Futures are awaited in submission order. A fast contributor queued behind a slow one
            // is counted only after the slow one returns.
            reportProgress(tracker, completed, total);
            try {
                LOGGER.log(Level.INFO, "Waiting for async contributor: {0}", asyncContributor.getName());
                future.get(ASYNC_TIMEOUT_MINUTES, TimeUnit.MINUTES);
                LOGGER.log(Level.INFO, "Async contributor finished: {0}", asyncContributor.getName());
            } catch (java.util.concurrent.TimeoutException e) {
                LOGGER.log(Level.WARNING,
                    "Async contributor timed out after {0} minutes, cancelling: {1}",
                    new Object[]{ASYNC_TIMEOUT_MINUTES, asyncContributor.getName()});
                // cancel(true) interrupts the worker thread. A contributor that ignores
                // interruption keeps running, and files it already wrote stay in tempPath.
                future.cancel(true);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error waiting for async contributor: {0}", asyncContributor.getName());
                LOGGER.log(Level.SEVERE, "Exception details", e);
            }
            // The count advances after a success, a timeout or an error alike.
            completed++;
            reportProgress(tracker, completed, total);
        }
    }

    /** Maps a 0..total-complete count onto the contribution progress range. */
    private static void reportProgress(SupportFileProgressTracker tracker,
                                       int completed, int total) {
        if (tracker == null) {
            return;
        }
        // Integer division rounds down. For example, 1 of 3 gives 10 + 80/3 = 10 + 26 = 36.
        int pct = PROGRESS_BASE + (completed * PROGRESS_RANGE) / total;
        tracker.updateProgress(pct);
    }
}
