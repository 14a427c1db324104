package com.zoho.reports.connector.zprojects;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

/** A scheduled or asked-for fetch of a Projects connector: the first fetch until one succeeds, then syncs. */
public class ZRZProjectsSyncSchTask extends ZRTask
{
	@Override
	public void executeTask(TaskContext taskContext) throws Exception
	{
		long connDBInfoId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext, "ZPROJECTSSYNCCONNDBID", "ZPROJECTSSYNCNOWCONNDBID"));
		ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(), ZDBSecurityAPI.getEmailId(), "ZProjectsSyncSchTask", ZDBSecurityAPI.getZUID().longValue());
		RequestLogUtil.addToAddtnlLogParams(req, ":: ConnDBInfoID ::" + connDBInfoId);
		try
		{
			ZRZProjectsConnector conn = new ZRZProjectsConnector(connDBInfoId, req);
			if (conn.info.isSyncDisable(req.getZUID(), conn.dbInfo.getConnServiceName()))
			{
				return;
			}
			int status = conn.dbInfo.getDBStatus();
			if (status == ZRZProjectsConnector.CONN_DB_CREATED || status == ZRZProjectsConnector.CONN_DB_INITIAL_FAILED)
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
