// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Told of each path that failed to sync; logs it. */
public class DefaultSyncErrorHandler {

    private static final Logger LOGGER = Logger.getLogger(DefaultSyncErrorHandler.class.getName());

    public void handleError(String path, SyncFailResult failure) {
        LOGGER.log(Level.SEVERE, "Unable to sync {0}: {1}", new Object[]{path, failure});
    }
}
