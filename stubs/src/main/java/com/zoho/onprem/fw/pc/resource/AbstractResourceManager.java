// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.resource;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A resource whose loader runs on {@link #reload()}; marking it modified makes the next
 * {@link #reloadIfModified()} load it again. The last load time is -1 until the first load.
 */
public abstract class AbstractResourceManager implements ResourceManager {

    private final String resourceName;
    private final AtomicLong modifiedTime = new AtomicLong(0);
    private volatile long lastLoadedTime = -1;

    protected AbstractResourceManager(String resourceName) {
        this.resourceName = resourceName;
    }

    protected abstract ThrowableBlockExecutor getResourceLoader();

    @Override
    public synchronized void reload() throws Exception {
        long startedAt = System.currentTimeMillis();
        getResourceLoader().execute();
        lastLoadedTime = startedAt;
    }

    /** Loads the resource when it was never loaded or was modified after its last load. */
    protected void reloadIfModified() {
        if (lastLoadedTime == -1 || modifiedTime.get() > lastLoadedTime) {
            synchronized (this) {
                if (lastLoadedTime == -1 || modifiedTime.get() > lastLoadedTime) {
                    try {
                        reload();
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IllegalStateException("Loading " + resourceName + " failed", e);
                    }
                }
            }
        }
    }

    /** Marks the resource modified now, so that it is loaded again on its next use. */
    public void resetCache() {
        setModifiedTime(System.currentTimeMillis());
    }

    public long getLastLoadedTime() {
        return lastLoadedTime;
    }

    @Override
    public Long getLastModifiedTime() {
        return modifiedTime.get();
    }

    @Override
    public void setModifiedTime(Long time) {
        modifiedTime.set(time);
    }

    @Override
    public String getResourceName() {
        return resourceName;
    }
}
