package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBRequest;

/** Picks the stage history of the service whose data was imported into the table, and runs it. */
public class StageHistoryContext
{
	private final ZRStageHistory stageHistory;

	public StageHistoryContext(long objId, ZDBRequest req, String importTempTable, String service) throws Exception
	{
		ConnectorService connService = ConnectorService.getByService(service);
		boolean crm = connService == ConnectorService.CRM || connService == ConnectorService.ZOHOCRM || connService == ConnectorService.SF;
		stageHistory = crm ? new CRMStageHistory(objId, req, importTempTable) : null;
	}

	/** Runs the stage history; services without one have nothing to compute. */
	public void runStageHistory() throws Exception
	{
		if (stageHistory != null)
		{
			stageHistory.doStageHistory();
		}
	}
}
