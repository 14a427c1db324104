/*
 * Keeps one process-wide progress record for a SIF generation, and every access goes through a
 * shared lock. tryStartGeneration creates a fresh record unless one is still "in_progress".
 * updateProgress, markCompleted and markError change that record, and getProgress and isInProgress
 * read it. A record is dropped lazily, during start and read checks, once an hour has passed since
 * it was created. A completed record stays visible until it expires or forceReset runs, while
 * markError removes its record at once.
 */
package com.adventnet.zoho.db.onpremise.tools.sif;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SupportFileProgressTracker {

    private static final Logger LOGGER = Logger.getLogger(SupportFileProgressTracker.class.getName());

    /**
     * One hour, 60 * 60 * 1000 = 3,600,000 ms, counted from startTime and not from the last
     * update.
     */
    private static final long STATE_EXPIRY_MS = 60 * 60 * 1000L;

    private volatile ProgressInfo currentProgress = null;

    private final Object lock = new Object();

    private SupportFileProgressTracker() {
    }

    /**
     * Holder idiom: the JVM builds INSTANCE on the first getInstance call, and class
     * initialization makes that creation happen once across threads.
     */
    private static final class Holder {
        private static final SupportFileProgressTracker INSTANCE = new SupportFileProgressTracker();
    }

    public static SupportFileProgressTracker getInstance() {
        return Holder.INSTANCE;
    }

    public static class ProgressInfo {

        private volatile int percentage;
        private volatile String status;
        private volatile String result;

        private final long startTime;
        private volatile long lastUpdateTime;

        public ProgressInfo() {
            this.percentage = 0;
            this.status = "pending";
            this.result = null;
            this.startTime = System.currentTimeMillis();
            this.lastUpdateTime = startTime;
        }

        public synchronized void update(int percentage) {
            this.percentage = percentage;
            this.status = "in_progress";
            this.lastUpdateTime = System.currentTimeMillis();
        }

        public synchronized void complete(String filePath) {
            this.percentage = 100;
            this.status = "completed";
            this.result = filePath;
            this.lastUpdateTime = System.currentTimeMillis();
        }

        public synchronized void error(String errorMessage) {
            this.status = "error";
            this.result = errorMessage;
            this.lastUpdateTime = System.currentTimeMillis();
        }

        /**
         * Because this counts from startTime, a run still reporting progress after an hour is
         * treated as expired, so the next tryStartGeneration can replace it.
         */
        public boolean isExpired() {
            long elapsed = System.currentTimeMillis() - startTime;
            return elapsed > STATE_EXPIRY_MS;
        }

        public int getPercentage() {
            return percentage;
        }

        public String getStatus() {
            return status;
        }

        public String getResult() {
            return result;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getLastUpdateTime() {
            return lastUpdateTime;
        }
    }

    /**
     * @return true if generation was started, false if already in progress
     */
    public boolean tryStartGeneration() {
        synchronized (lock) {
            // Clean up expired state first
            cleanupIfExpired();

            // Check if already generating
            if (currentProgress != null && "in_progress".equals(currentProgress.getStatus())) {
                LOGGER.log(Level.INFO, "SIF generation already in progress");
                return false;
            }

            // Create new progress tracker
            currentProgress = new ProgressInfo();
            // Moves the status from "pending" to "in_progress", which makes concurrent callers of
            // this method and isInProgress see the run as busy.
            currentProgress.update(0);
            LOGGER.log(Level.INFO, "Started new SIF generation");
            return true;
        }
    }

    /**
     * Does nothing when no record exists (nothing started, expired, reset or errored), so progress
     * reports made then are lost.
     */
    public void updateProgress(int percentage) {
        synchronized (lock) {
            if (currentProgress != null) {
                currentProgress.update(percentage);
                LOGGER.log(Level.FINE, "Progress update: {0}%", percentage);
            }
        }
    }

    public void markCompleted(String filePath) {
        synchronized (lock) {
            if (currentProgress != null) {
                currentProgress.complete(filePath);
                LOGGER.log(Level.INFO, "SIF generation completed: {0}", filePath);
            }
        }
    }

    /**
     * The status is set to "error" before the record is cleared, so a ProgressInfo already
     * returned by getProgress shows the error, but later getProgress calls return null.
     */
    public void markError(String errorMessage) {
        synchronized (lock) {
            if (currentProgress != null) {
                currentProgress.error(errorMessage);
                LOGGER.log(Level.SEVERE, "SIF generation failed: {0}", errorMessage);
            }
            // Clear after error so next request can start fresh
            currentProgress = null;
        }
    }

    public ProgressInfo getProgress() {
        synchronized (lock) {
            cleanupIfExpired();
            return currentProgress;
        }
    }

    public boolean isInProgress() {
        synchronized (lock) {
            cleanupIfExpired();
            return currentProgress != null && "in_progress".equals(currentProgress.getStatus());
        }
    }

    public void forceReset() {
        synchronized (lock) {
            currentProgress = null;
            LOGGER.log(Level.INFO, "SIF progress tracker reset");
        }
    }

    /**
     * Does not take the lock itself, so callers must already hold it.
     */
    private void cleanupIfExpired() {
        if (currentProgress != null && currentProgress.isExpired()) {
            LOGGER.log(Level.INFO, "Cleaning up expired SIF state");
            currentProgress = null;
        }
    }
}
