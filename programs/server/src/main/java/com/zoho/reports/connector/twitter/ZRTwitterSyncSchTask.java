package com.zoho.reports.connector.twitter;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

/** A sync of a Twitter connector: scheduled, started by the user, or again after Twitter's rate limit (ZRTwitterIncFetchSchTask). */
public class ZRTwitterSyncSchTask extends ZRTask
{
	protected String[] getVarNames()
	{
		return new String[] {ZRTwitterCommonInfo.TWITTER_SYNC_SCH_DETAILS[2], ZRTwitterCommonInfo.TWITTER_SYNC_SCHNOW_DETAILS[2]};
	}

	@Override
	public void executeTask(TaskContext taskContext) throws Exception
	{
		long connDBInfoId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext, getVarNames()));
		ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(), ZDBSecurityAPI.getEmailId(), getClass().getSimpleName(), ZDBSecurityAPI.getZUID());
		ZRTwitterConnector conn = new ZRTwitterConnector(connDBInfoId, req);
		if (!conn.info.isSyncDisable(req.getZUID(), conn.dbInfo.getConnServiceName()))
		{
			conn.syncProcess(req);
		}
	}
}
