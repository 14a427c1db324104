/*
 * Turns on the top-banner announcement for each user of the partner organisation who has not
 * submitted feedback, by setting the user property show.topbanner.announcement to "true". Users
 * whose FEEDBACK_SUBMITTED property is true are left unchanged.
 */
package com.adventnet.zoho.db.onpremise.scheduler;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;
import com.adventnet.zoho.db.security.ZDBUserProps;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPTopBannerNotifyScheduleTask extends ZRTask {
    private static Logger logger = Logger.getLogger(OPTopBannerNotifyScheduleTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.INFO, "ZROP_TASK_FOR_TOPBAR_ANNOUNCEMENT SCHEDULER_TASK>> TASK STARTED");
        Collection<User> iamUsers = ZROPIAMHandler.getInstance().getAllOrgUsers(ZROPUtil.getPartnerOrgId());
        for (User u : iamUsers) {
            long zuid = u.getZUID();
            // Each user's check and update go through their own transaction call, so the property
            // read and write for one user stay together.
            TransactionUtil.InvokeInsideTransaction iit = new TransactionUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    // parseBoolean gives false for a missing property or for any value other than
                    // true (in any letter case), so those users also get the banner.
                    if (!Boolean.parseBoolean(ZDBUserProps.getUserProp("FEEDBACK_SUBMITTED", zuid))) {
                        ZDBUserProps.updateUserProp("show.topbanner.announcement", "true", zuid);
                    }
                    return true;
                }
            };

            TransactionUtil.invokeInTransaction(iit, null);

        }
        logger.log(Level.INFO, "ZROP_TASK_FOR_TOPBAR_ANNOUNCEMENT SCHEDULER_TASK>> TASK ENDED");
    }

}
