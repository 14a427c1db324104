/*
 * Scheduled job that removes stored sessions through OneAuthUtil, first the older publish-user
 * sessions and then the invalid ones.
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
        // Both calls share one try, so if the first throws, the second is skipped for this run;
        // the failure is logged at INFO without the exception details and the task still ends
        // normally.
        try {
            //remove unwanted entry
            OneAuthUtil.clearOlderPublishSession();
            OneAuthUtil.clearInvalidSessions();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while clearing month older publish user session from " + ZROPCVCleanupSchedulerTask.class.getName());
        }
        logger.log(Level.INFO, "ZROP_CV_CLEANUP_TASK >> TASK ENDED");
    }
}
