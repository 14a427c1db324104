// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.util;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Runs work on the primary application node only. */
public final class DistExecutor {

    private static final Logger LOGGER = Logger.getLogger(DistExecutor.class.getName());

    private DistExecutor() {
    }

    public static void executeIfPrimary(ThrowableBlockExecutor block) throws Exception {
        if (PCAppDistribution.INSTANCE().isPrimaryApp()) {
            block.execute();
        }
    }

    /** Like executeIfPrimary, with failures logged instead of thrown. */
    public static void runSilentlyIfPrimary(ThrowableBlockExecutor block) {
        try {
            executeIfPrimary(block);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[PC] Work on the primary node failed", e);
        }
    }
}
