/*
 * Scheduled task that marks users of the partner organization as eligible to see the feedback
 * form. For each user returned by the IAM handler, it runs a transaction that sets the
 * CANSHOW_FEEDBACK user property to "true", unless that user's FEEDBACK_SUBMITTED property parses
 * as true.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.iam.User;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPFeedBackFormTask extends ZRTask
{
	private static Logger logger  = Logger.getLogger(ZROPFeedBackFormTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws Exception
	{
		logger.log(Level.INFO, "ZROP_TASK_FOR_FEEDBACKFORM SCHEDULER_TASK>> TASK STARTED");
		Collection<User> iamUsers = ZROPIAMHandler.getInstance().getAllOrgUsers(ZROPUtil.getPartnerOrgId());
		for(User u: iamUsers){
			// Copied into a local variable so that the anonymous transaction callback can capture
			// it.
			long zuid = u.getZUID();
			ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction()
			{
				@Override
				public boolean executeCode(Object callBackData) throws Exception
				{
					// parseBoolean treats null or any text other than "true" as false, so a user
					// with no stored FEEDBACK_SUBMITTED value is flagged.
					if(!Boolean.parseBoolean(com.adventnet.zoho.db.security.ZDBUserProps.getUserProp("FEEDBACK_SUBMITTED",Long.valueOf(zuid)))) {
						com.adventnet.zoho.db.security.ZDBUserProps.updateUserProp("CANSHOW_FEEDBACK", "true", Long.valueOf(zuid));
				 	}
					return true;
				}
			}, null);
		}
		logger.log(Level.INFO, "ZROP_TASK_FOR_FEEDBACKFORM SCHEDULER_TASK>> TASK ENDED");
	}
}
