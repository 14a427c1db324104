package com.adventnet.zoho.db.metadata.unuseditems;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Keeps when each view was last opened: accesses go to a recent list first, and from there to the
 * view's stored access time; views not opened for a set time count as unused.
 */
public abstract class UnusedViewManager {

    /** The length of the given count of a time unit (a TimeUnit name such as DAYS or HOURS) in milliseconds. */
    public static long convertToMilliseconds(String timeUnit, long value) {
        return TimeUnit.valueOf(timeUnit.trim().toUpperCase()).toMillis(value);
    }

    /** Records that the view was opened at the given time. */
    public abstract void addToRecentList(long viewId, long lastAccessTime, ZDBRequest request) throws Exception;

    /** Records the given accesses in the recent list. */
    public abstract void addToRecentList(Collection<ViewAccessInfo> viewAccessInfoCollection, ZDBRequest request) throws Exception;

    /** The accesses of the recent list of the workspace older than the threshold. */
    protected abstract Collection<ViewAccessInfo> getViewsFromRecentList(long workspaceId, long lastAccessThreshold, ZDBRequest request) throws Exception;

    /** Stores the access times of the given views and removes the workspace's accesses older than the threshold from the recent list. */
    protected abstract void storeAccessTimeAndDeleteFromRecentList(long workspaceId, long lastAccessThreshold, Collection<ViewAccessInfo> viewAccessInfoCollection, ZDBRequest request) throws Exception;
}
