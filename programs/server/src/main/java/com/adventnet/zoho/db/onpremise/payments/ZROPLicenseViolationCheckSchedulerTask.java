/*
 * Scheduled job that runs validateLicense on the ZROPLicense singleton to re-check license
 * violations. It logs before and after the check.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZROPLicenseViolationCheckSchedulerTask extends ZRTask
{
	
	private static Logger logger = Logger.getLogger(ZROPLicenseUtil.class.getName());

	public void executeTask(TaskContext taskContext) throws Exception
	{
		logger.log(Level.INFO, "ZROPLicenseViolationCheckSchedulerTask >>>>>Starts");
		// If validation throws, the exception goes to the scheduler and the end log line is not
		// written.
		ZROPLicense.getInstance().validateLicense();
		logger.log(Level.INFO, "ZROPLicenseViolationCheckSchedulerTask >>>>>>Ends");
	}
	
}
