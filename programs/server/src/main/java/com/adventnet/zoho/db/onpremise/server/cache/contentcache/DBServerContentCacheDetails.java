/*
 * Holds the details of one stored cache row; only the last access time can change, and the class
 * is Serializable so the persistable cache can keep it.
 */
package com.adventnet.zoho.db.onpremise.server.cache.contentcache;

import java.io.Serializable;

public class DBServerContentCacheDetails implements Serializable {

    private final long cacheId;
    private final long cacheGenTime;
    /**
     * Compared in ms against idle time by the stale-entry sweep.
     */
    private final long cacheKeepAliveTime;
    private long lastAccessedTime;

    /**
     * Argument order is id, generation time, last access, keep-alive, which getCacheDetails
     * follows for result columns 2 to 5.
     */
    public DBServerContentCacheDetails(long cacheId, long cacheGenTime, long lastAccessTime, long cacheKeepAliveTime) {
        this.cacheId = cacheId;
        this.cacheGenTime = cacheGenTime;
        this.lastAccessedTime = lastAccessTime;
        this.cacheKeepAliveTime = cacheKeepAliveTime;
    }

    public long getCacheGenTime() {
        return cacheGenTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public long getCacheId() {
        return cacheId;
    }

    public long getCacheKeepAliveTime() {
        return cacheKeepAliveTime;
    }

    public void updateLastAccessTime(long lastAccessTime) {
        this.lastAccessedTime = lastAccessTime;
    }
}
