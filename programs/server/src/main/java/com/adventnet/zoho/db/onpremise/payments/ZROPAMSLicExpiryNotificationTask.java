/*
 * Scheduled task that reads the current license expiry state inside one transaction and sets the
 * system property zrop.ams.flag.expiry.notification to "true" when that state is AMSVeryCritical.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPAMSLicExpiryNotificationTask extends ZRTask {

    private static Logger logger = Logger.getLogger(ZROPAMSLicExpiryNotificationTask.class.getName());

    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.INFO, "ZROPAMSLicExpiryNotificationTask SCHEDULER_TASK>> TASK STARTED");

        // The state read and the property write share one transaction callback; the null argument
        // arrives as callBackData, which the callback ignores.
        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
            @Override
            public boolean executeCode(Object callBackData) throws Exception {

                ZROPLicenseConstants.ExpiryState state = ZROPLicense.getInstance().getLicenseExpiryState().getState();
                // Any other state writes nothing, so this task leaves a flag set by an earlier run
                // as it is.
                if (state == ZROPLicenseConstants.ExpiryState.AMSVeryCritical) {
                    ZDBUtil.updateOrInsertSysPropValue("zrop.ams.flag.expiry.notification", "true");
                }
                return true;
            }
        }, null);

        logger.log(Level.INFO, "ZROPAMSLicExpiryNotificationTask SCHEDULER_TASK>> TASK ENDED");
    }
}
