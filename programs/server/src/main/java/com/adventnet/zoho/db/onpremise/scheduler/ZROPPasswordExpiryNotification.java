/*
 * Scheduled task that sends password-expiry notification emails through the accounts library and
 * logs how many were sent.
 */
package com.adventnet.zoho.db.onpremise.scheduler;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.zoho.accounts.scheduler.PasswordExpiryNotification;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPPasswordExpiryNotification extends ZRTask {

    private static final Logger LOGGER = Logger.getLogger(ZROPPasswordExpiryNotification.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        LOGGER.log(Level.INFO, "@@@@PASSWORDEXPIRYNOTIFICATION: Scheduler started.");
        int count = 0;
        // Any exception is logged and swallowed, so executeTask returns normally and a failure
        // shows only in the log.
        try {
            count = PasswordExpiryNotification.sendPasswordExpiryNotificationToUsers();
            LOGGER.log(Level.INFO, "@@@@PASSWORDEXPIRYNOTIFICATION: Scheduler finished and sent {0} emails",count);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "@@@@PASSWORDEXPIRYNOTIFICATION: Failed due to Exception - {0}.", e);
        }
    }
}
