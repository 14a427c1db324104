/*
 * Runs a scheduled sync for one connection. It reads the connection id from the schedule, sets up
 * an internal request under the current user, and hands the work to ZRDCConnector in scheduled
 * mode, unless sync is disabled for that user and service.
 */
package com.zoho.reports.connector.desktopcentral;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRDCSyncSchTask extends ZRTask {
	private static final Logger LOGGER = Logger.getLogger(ZRDCSyncSchTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws Exception {
		// If neither schedule variable yields a number, parseLong throws here, outside the try, so
		// RequestLogUtil never logs it.
		Long connDBInfoId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext, "DESKTOPCENTRALSYNCCONNDBID", "DESKTOPCENTRALSYNCNOWCONNDBID"));
		String emailId = ZDBSecurityAPI.getEmailId();
		ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(), emailId, "DCSyncSchTask", ZDBSecurityAPI.getZUID().longValue());
		RequestLogUtil.addToAddtnlLogParams(req, ":: ConnDBInfoID ::"+connDBInfoId);
		RequestLogUtil.addToAddtnlLogParams(req, ":: ZUID ::"+ZDBSecurityAPI.getZUID());
		ZRDCConnector dc = null;
		try {
			dc = new ZRDCConnector(connDBInfoId.longValue(), req);
			// scheduled sync mode
			dc.setMode(2);
			// If sync is disabled, the task returns quietly: nothing syncs and the scheduler sees
			// no failure.
			if(dc.info.isSyncDisable(req.getZUID(), dc.dbInfo.getConnServiceName())) {
				LOGGER.log(Level.INFO,"Desktop Central Sync Process return");
				return;
			}
			dc.syncProcess(req);
		} catch (Exception ex) {
			// Logs the failure against the request, then rethrows so the scheduler still sees the
			// task fail.
			RequestLogUtil.logException(req, ex, true);
			throw ex;
		}
	}
}
