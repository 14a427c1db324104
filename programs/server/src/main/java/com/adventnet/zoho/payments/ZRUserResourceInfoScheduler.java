/*
 * A scheduled task that calls AdminAction.addUserResourceInfo under a fixed system request. It
 * logs the start and the success. On failure it logs the error against that request and throws a
 * new exception wrapping the cause.
 */
package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.qa.RequestLogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRUserResourceInfoScheduler extends ZRTask {
	private static final Logger LOGGER = Logger.getLogger(ZRUserResourceInfoScheduler.class.getName());

	/**
	 * Scheduled task that adds user resource information.
	 */
	@Override
	public void executeTask(TaskContext taskContext) throws Exception {
		LOGGER.log(Level.INFO, "Lead Info update started...");
		// The request has a fixed system name and address, null for the third argument and ZUID -2
		// instead of a real user.
		ZDBRequest request = new ZDBRequestInternalThreadImpl("System Schedule", "system-schedule@mail.example", null,-2L);
		try {
			AdminAction.addUserResourceInfo(request);
			LOGGER.log(Level.INFO,  "User resource Info added.");
		} catch (Exception e) {
			RequestLogUtil.logException(request, e, true);
			// The cause is kept so the scheduler still gets the original stack trace after it has
			// been logged.
			throw new Exception("Execption in ZRUserResourceInfoScheduler while adding user resource information in "
					+ "reports ", e);
		}

	}
}
