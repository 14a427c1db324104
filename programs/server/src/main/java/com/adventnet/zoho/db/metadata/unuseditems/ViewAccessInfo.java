package com.adventnet.zoho.db.metadata.unuseditems;

/** When a view was last opened. */
public class ViewAccessInfo {
    private final long viewId;
    private final long lastAccessedTime;

    private ViewAccessInfo(long viewId, long lastAccessedTime) {
        this.viewId = viewId;
        this.lastAccessedTime = lastAccessedTime;
    }

    public static ViewAccessInfo create(long viewId, long lastAccessedTime) {
        return new ViewAccessInfo(viewId, lastAccessedTime);
    }

    public long getViewId() {
        return viewId;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }
}
