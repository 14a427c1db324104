/*
 * Scheduled task that reads a snapshot ID from its schedule variable, builds an internal request
 * for logging, and runs processSnapshot on that snapshot.
 */
package com.adventnet.zoho.db.snapshot;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

public class ZRSnapshotCreationSchTask extends ZRTask implements ZRSnapshotConstants
{
	@Override
	public void executeTask(TaskContext taskContext) throws Exception
	{
		Long snapshotId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext,SNAPSHOT_CREATE_VAR_NAME));
		String emailId = ZDBSecurityAPI.getEmailId();
		// The internal request takes its name, email and ZUID from ZDBSecurityAPI, and the log
		// line adds the ZUID and snapshot ID.
		ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(),emailId,"ZRSnapshotCreationSchTask",ZDBSecurityAPI.getZUID());
		RequestLogUtil.addToAddtnlLogParams(req,":: ZUID ::"+ZDBSecurityAPI.getZUID() +":: SNAPSHOTID ::"+snapshotId);
		try
		{
			ZRSnapshot snapshot = new ZRSnapshot(snapshotId);
			snapshot.processSnapshot(req);
		}
		catch(Exception ex)
		{
			// The failure is logged against this request and then rethrown, so the scheduler still
			// sees the task fail.
			RequestLogUtil.logException(req, ex, true);
			throw ex;
		} 
	} 
}
