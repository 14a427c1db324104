package com.adventnet.zoho.db.cache.appserver;

/**
 * A parent view queued for pregeneration with the time it was last modified; the queue is worked
 * through from the oldest modification.
 */
public class PregenDOBJ implements Comparable<PregenDOBJ> {

    private final Long objid;
    private final Long modtime;

    public PregenDOBJ(Long objid, Long modtime) {
        this.objid = objid;
        this.modtime = modtime;
    }

    public Long getObjid() {
        return objid;
    }

    public Long getModtime() {
        return modtime;
    }

    @Override
    public int compareTo(PregenDOBJ other) {
        return modtime.compareTo(other.modtime);
    }
}
