package com.zoho.reports.connector.twitter;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

/** The first fetch of a Twitter connector. */
public class ZRTwitterInitialSchTask extends ZRTask
{
	@Override
	public void executeTask(TaskContext taskContext) throws Exception
	{
		long connDBInfoId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext, ZRTwitterCommonInfo.TWITTER_INITIAL_SCH_DETAILS[2]));
		ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(), ZDBSecurityAPI.getEmailId(), ZRTwitterCommonInfo.TWITTER_INITIAL_SCH_DETAILS[0], ZDBSecurityAPI.getZUID());
		new ZRTwitterConnector(connDBInfoId, req).initialProcess(req);
	}
}
