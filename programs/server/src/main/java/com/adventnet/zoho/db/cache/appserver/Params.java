package com.adventnet.zoho.db.cache.appserver;

/**
 * The stored request parameters of one cache key, with the view they belong to and the time they
 * were last stored; ordered by that time, oldest first.
 */
public class Params implements Comparable<Params> {

    private final String key;
    private final Long objectId;
    private String param;
    long modTime;

    public Params(String key, String param, Long modTime, Long objectId) {
        this.key = key;
        this.param = param;
        this.modTime = modTime;
        this.objectId = objectId;
    }

    public synchronized void updateParamAndModTime(String param, Long modTime) {
        this.param = param;
        this.modTime = modTime;
    }

    public String getKey() {
        return key;
    }

    public synchronized String getParam() {
        return param;
    }

    @Override
    public int compareTo(Params other) {
        return Long.compare(modTime, other.modTime);
    }
}
