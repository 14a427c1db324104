/*
 * Scheduled task that marks every returned user of the partner org who has not submitted feedback
 * as able to see the feedback form. Users come from the IAM handler, and each user's check and
 * update run in their own invokeInTransaction call.
 */
package com.adventnet.zoho.db.onpremise.payments;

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

public class ZROPFeedBackFormTask extends ZRTask {

    private static Logger logger = Logger.getLogger(ZROPFeedBackFormTask.class.getName());

    public void executeTask(TaskContext taskContext) throws Exception {
        logger.log(Level.INFO, "ZROP_TASK_FOR_FEEDBACKFORM SCHEDULER_TASK>> TASK STARTED");
        Collection<User> iamUsers = ZROPIAMHandler.getInstance().getAllOrgUsers(ZROPUtil.getPartnerOrgId()); // Get all users in the partners org
        for (User u : iamUsers) {
            long zuid = u.getZUID();
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                @Override
                public boolean executeCode(Object callBackData) throws Exception {
                    // Boolean.parseBoolean gives false for a null property and for any value other
                    // than "true" in any case, so such users get CANSHOW_FEEDBACK set; users
                    // already flagged are simply written again.
                    if (!Boolean.parseBoolean(ZDBUserProps.getUserProp("FEEDBACK_SUBMITTED", zuid))) {
                        ZDBUserProps.updateUserProp("CANSHOW_FEEDBACK", "true", zuid);
                    }
                    return true;
                }
            }, null);
        }
        logger.log(Level.INFO, "ZROP_TASK_FOR_FEEDBACKFORM SCHEDULER_TASK>> TASK ENDED");
    }
}
