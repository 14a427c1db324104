/*
 * Scheduled task that calls ZDBSalesCRMUtil.addLeadsInfoToSalesCRM, logging when it starts and
 * finishes.
 */
package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.qa.RequestLogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBLeadInfoScheduler extends ZRTask {

    private static final Logger LOGGER = Logger.getLogger(ZDBLeadInfoScheduler.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        LOGGER.log(Level.INFO, "Lead Info update started...");
        // Used only to log a failure against a system request.
        final ZDBRequest request = new ZDBRequestInternalThreadImpl("System Schedule", "system.user@mail.example", null, -2L);
        try {
            ZDBSalesCRMUtil.addLeadsInfoToSalesCRM();
            LOGGER.log(Level.INFO, "Lead Info update finished...");
        } catch (Exception e) {
            RequestLogUtil.logException(request, e, true);
            // Wraps the failure in a new Exception that keeps the original as its cause, rather
            // than rethrowing it unchanged.
            throw new Exception("Execption while Lead Information update in CRM ", e);
        }
    }

}
