/*
 * Scheduled job that runs the license expiry check through ZROPLicenseUtil.licenseExpiryCheck and
 * logs when it starts and ends.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPLicenseExpirySchedulerTask extends ZRTask
{
	private static Logger logger = Logger.getLogger(ZROPLicenseExpirySchedulerTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws Exception
	{
		logger.log(Level.INFO,"ZROP_LICENSE_EXPIRY SCHEDULER_TASK>> TASK STARTED");
		// Any exception propagates to the scheduler, and the end log line is then skipped.
		ZROPLicenseUtil.licenseExpiryCheck();
		logger.log(Level.INFO,"ZROP_LICENSE_EXPIRY SCHEDULER_TASK>> TASK ENDED");
		
	}
	
}
