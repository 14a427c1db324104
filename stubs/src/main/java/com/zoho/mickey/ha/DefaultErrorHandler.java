// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Handles a failed file replication: it is logged; a failure during takeover is logged as severe. */
public class DefaultErrorHandler {

    protected static final Logger LOGGER = Logger.getLogger(DefaultErrorHandler.class.getName());

    public void handleReplicationError(int exitCode, String fileName, String error, boolean onTakeOver) {
        LOGGER.log(onTakeOver ? Level.SEVERE : Level.WARNING, "[HA] Replication of {0} failed (exit code {1}{2}) :: {3}",
                new Object[]{fileName, exitCode, onTakeOver ? ", during takeover" : "", error});
    }
}
