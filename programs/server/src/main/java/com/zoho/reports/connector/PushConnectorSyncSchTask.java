package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;

/** A scheduled or asked-for push of a connector whose service pushes the data: the first one until one is asked for, then syncs. */
public class PushConnectorSyncSchTask extends ZRTask
{
	@Override
	public void executeTask(TaskContext taskContext) throws Exception
	{
		long connDBInfoId = Long.parseLong(ZDBSchedulerUtil.getVarValueForSchedule(taskContext, "PUSHSYNCCONNDBID", "PUSHSYNCNOWCONNDBID"));
		ZDBRequest req = new ZDBRequestInternalThreadImpl(ZDBSecurityAPI.getFullName(), ZDBSecurityAPI.getEmailId(), "PushConnectorSyncSchTask", ZDBSecurityAPI.getZUID().longValue());
		RequestLogUtil.addToAddtnlLogParams(req, ":: ConnDBInfoID ::" + connDBInfoId);
		try
		{
			Connector conn = ZRConnectorFactory.getConnector(ConnectorService.getByService(ConnectorUtil.getServiceName(connDBInfoId)).getGroup(), connDBInfoId, req);
			if (conn.info.isSyncDisable(req.getZUID(), conn.dbInfo.getConnServiceName()))
			{
				return;
			}
			int status = conn.dbInfo.getDBStatus();
			if (status == ConnectorConstants.CONN_DB_CREATED || status == ConnectorConstants.CONN_DB_INITIAL_FAILED)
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
