/*
 * Scheduled task that passes a new ZDBUserAPIFrequencyHandler to UpdateAllSchema.triggerUpdate,
 * logging when it starts and finishes.
 */
package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.sas.query.UpdateAllSchema;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBAPIFrequencySummaryScheduler extends ZRTask {

    private static final Logger LOGGER = Logger.getLogger(ZDBAPIFrequencySummaryScheduler.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        LOGGER.log(Level.INFO, "Updating Frequency Summary started...");
        // Built only so that a failure can be logged against a system request; the update itself
        // does not use it.
        final ZDBRequest request = new ZDBRequestInternalThreadImpl("System Schedule", "system.user@mail.example", null, -2L);
        try {
            UpdateAllSchema.triggerUpdate(new ZDBUserAPIFrequencyHandler());
            LOGGER.log(Level.INFO, "Frequency Summary update finished...");
        } catch (Exception e) {
            // Logs the failure, then rethrows the same exception so that the scheduler also sees
            // it fail.
            RequestLogUtil.logException(request, e, true);
            throw e;
        }
    }

}
