package com.adventnet.zoho.db.metadata.unuseditems;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The latest access time of a view of an organization, kept in memory until it goes to the recent list. */
public class ViewAccessCache {
    private static final ConcurrentHashMap<String, ViewAccessCache> CACHE = new ConcurrentHashMap<String, ViewAccessCache>();

    private final long viewId;
    private final AtomicLong lastAccessTime = new AtomicLong();

    private ViewAccessCache(long viewId) {
        this.viewId = viewId;
    }

    public static ViewAccessCache getInstance(long zsoId, long viewId) {
        return CACHE.computeIfAbsent(zsoId + "_" + viewId, key -> new ViewAccessCache(viewId));
    }

    /** Keeps the given time when it is later than the one kept. */
    public void updateLastAccessTime(long time) {
        lastAccessTime.accumulateAndGet(time, Math::max);
    }
}
