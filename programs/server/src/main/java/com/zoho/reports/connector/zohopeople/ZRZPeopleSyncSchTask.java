package com.zoho.reports.connector.zohopeople;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

/** A scheduled or asked-for fetch of a People connector: the first fetch until one succeeds, then syncs. */
public class ZRZPeopleSyncSchTask extends ZRTask
{
	@Override
	public void executeTask(TaskContext taskContext) throws Exception
	{
		long connDBInfoId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext, "ZPEOPLESYNCCONNDBID", "ZPEOPLESYNCNOWCONNDBID"));
		ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(), ZDBSecurityAPI.getEmailId(), "ZPeopleSyncSchTask", ZDBSecurityAPI.getZUID().longValue());
		RequestLogUtil.addToAddtnlLogParams(req, ":: ConnDBInfoID ::" + connDBInfoId);
		try
		{
			ZRZPeopleConnector conn = new ZRZPeopleConnector(connDBInfoId, req);
			if (conn.info.isSyncDisable(req.getZUID(), conn.dbInfo.getConnServiceName()))
			{
				return;
			}
			int status = conn.dbInfo.getDBStatus();
			if (status == ZRZPeopleConnector.CONN_DB_CREATED || status == ZRZPeopleConnector.CONN_DB_INITIAL_FAILED)
			{
				conn.initialProcess(req);
			}
			else
			{
				conn.syncProcess(req);
			}
		}
		catch (Exception ex)
		{
			RequestLogUtil.logException(req, ex, true);
			throw ex;
		}
	}
}
