/*
 * Holds one process-wide OPHAConfig and rebuilds it lazily. Callers stamp a modified time through
 * setModifiedTime, and the next getConfig call that sees that stamp newer than the last load
 * rereads the file before returning the config.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import com.zoho.onprem.fw.pc.resource.ResourceManager;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import lombok.extern.java.Log;

@Log
class HAResourceManager implements ResourceManager {

    private OPHAConfig config;
    private final AtomicLong modifiedTime = new AtomicLong(0);
    /**
     * Starts at -1 while modifiedTime starts at 0. With no stamp set, the first getConfig call
     * therefore reloads, even though the constructor already built a config.
     */
    private long loadedAt = -1;

    private static final HAResourceManager INSTANCE = new HAResourceManager();

    static HAResourceManager getInstance() {
        return INSTANCE;
    }

    protected HAResourceManager() {
        this.config = OPHAConfig.createInstance();
    }

    public OPHAConfig getConfig() {
        if (getLastModifiedTime() > getLoadedAt()) {
            // reload declares checked exceptions, and this call rethrows them unchecked to the
            // getConfig caller.
            CodeBlockExecutor.runAsUnchecked(this::reload);
        }
        return config;
    }

    public void reload() throws Exception {
        this.config = OPHAConfig.createInstance();
        this.loadedAt = System.currentTimeMillis();
    }

    protected long getLoadedAt() {
        return loadedAt;
    }

    @Nonnull
    public Long getLastModifiedTime() {
        return modifiedTime.get();
    }

    public void setModifiedTime(@Nonnull Long time) {
        this.modifiedTime.set(time);
    }

    @Nonnull
    public String getResourceName() {
        return "OP_HA_CONFIG_RESOURCE";
    }
}
