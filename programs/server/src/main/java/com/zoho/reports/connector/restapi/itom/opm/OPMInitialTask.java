/*
 * Scheduled job that starts the first data load for one OPM connection. It reads the connection id
 * from the schedule's variable, builds an internal request from the current security context, and
 * runs the connector's initial process with that request.
 */
package com.zoho.reports.connector.restapi.itom.opm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

import java.util.logging.Logger;

public class OPMInitialTask extends ZRTask{
	private static final Logger LOGGER = Logger.getLogger(OPMInitialTask.class.getName());

	public OPMInitialTask() {}

	@Override
	public void executeTask(TaskContext taskContext) throws Exception{
		// A missing or non-numeric variable throws NumberFormatException here; this line is
		// outside the try, so the exception leaves executeTask.
		Long connDBInfoId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext, OPMConstants.INITIAL_SCH_VAR_NAME));

		String emailId = ZDBSecurityAPI.getEmailId();

		ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(), emailId, "OPMInitialTask", ZDBSecurityAPI.getZUID());

		LOGGER.info("Initial Task:: email ::" + emailId + ":: CONNDBINFOID ::" +connDBInfoId);

		try {
			OPMConnector conn = new OPMConnector(connDBInfoId,req);
			conn.initialProcess(req);
		} catch(Exception ex) {
			LOGGER.severe("Exception in OPMInitialTask: "+ex.toString());
		}
	}
}
