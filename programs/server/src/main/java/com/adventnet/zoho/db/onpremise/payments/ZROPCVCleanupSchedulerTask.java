/*
 * Scheduled cleanup that calls two OneAuthUtil session purges in turn, first the older
 * publish-user sessions and then the invalid sessions, and turns their outcomes into a single task
 * result.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.onpremise.session.OneAuthUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPCVCleanupSchedulerTask extends ZRTask {
    private static Logger logger = Logger.getLogger(ZROPCVCleanupSchedulerTask.class.getName());

    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.INFO, "ZROP_CV_CLEANUP_TASK >> TASK STARTED");
        // Each cleanup runs even if the other throws. Exceptions are logged with their
        // stack trace and fail the task.
        Exception failure = null;
        try {
            //remove unwanted entry
            OneAuthUtil.clearOlderPublishSession();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while clearing month older publish user session from " + ZROPCVCleanupSchedulerTask.class.getName(), ex);
            failure = ex;
        }
        try {
            OneAuthUtil.clearInvalidSessions();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while clearing invalid sessions from " + ZROPCVCleanupSchedulerTask.class.getName(), ex);
            // The first exception is the one thrown. A second one is attached as a suppressed
            // exception, so its stack trace still reaches whoever handles the failure.
            if (failure == null) {
                failure = ex;
            } else {
                failure.addSuppressed(ex);
            }
        }
        // This is logged before the rethrow, so TASK ENDED appears even for a failed run.
        logger.log(Level.INFO, "ZROP_CV_CLEANUP_TASK >> TASK ENDED");
        if (failure != null) {
            throw failure;
        }
    }
}
