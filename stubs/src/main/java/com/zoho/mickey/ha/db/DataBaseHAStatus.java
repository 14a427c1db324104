// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha.db;

import java.io.Serializable;

/** Database HA state as the primary sees it: whether the standby runs and how far its replay lags. */
public class DataBaseHAStatus implements Serializable {

    private final boolean peerServerRunning;
    private final long currentWALDiff;
    private final long maxWALSizeLeft;

    public DataBaseHAStatus(boolean peerServerRunning, long currentWALDiff, long maxWALSizeLeft) {
        this.peerServerRunning = peerServerRunning;
        this.currentWALDiff = currentWALDiff;
        this.maxWALSizeLeft = maxWALSizeLeft;
    }

    public boolean isPeerServerRunning() {
        return peerServerRunning;
    }

    /** Bytes of write-ahead log the standby has still to replay. */
    public long getCurrentWALDiff() {
        return currentWALDiff;
    }

    /** Bytes of write-ahead log that may still pile up before the standby falls out of step. */
    public long getMaxWALSizeLeft() {
        return maxWALSizeLeft;
    }
}
