/*
 * Scheduled task that runs executeSnapshot for one snapshot. It serves both regular and run-now
 * schedules, taking the snapshot ID from whichever of the two variables the schedule carries.
 */
package com.adventnet.zoho.db.snapshot;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

public class ZRSnapshotExecutionSchTask extends ZRTask implements ZRSnapshotConstants
{
	@Override
	public void executeTask(TaskContext taskContext) throws Exception {
		// Two variable names are passed, because a run-now schedule stores the ID under a
		// different name from a regular one.
		Long snapshotId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext,SNAPSHOT_SCH_VAR_NAME,SNAPSHOT_RUNNOW_SCH_VAR_NAME));
		String emailId = ZDBSecurityAPI.getEmailId();
		ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(),emailId,"ZRSnapshotExecutionSchTask",ZDBSecurityAPI.getZUID());
		RequestLogUtil.addToAddtnlLogParams(req,":: ZUID ::"+ZDBSecurityAPI.getZUID() +":: SNAPSHOTID ::"+snapshotId);
		try
		{
			ZRSnapshot snapshot = new ZRSnapshot(snapshotId);
			snapshot.executeSnapshot(req);
		}
		catch(Exception ex)
		{
			// Logs the exception against the internal request and rethrows it, so the failure
			// still reaches the scheduler.
			RequestLogUtil.logException(req, ex, true);
			throw ex;
		} 
	} 

}
