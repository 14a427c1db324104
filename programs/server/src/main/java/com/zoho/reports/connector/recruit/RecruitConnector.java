package com.zoho.reports.connector.recruit;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.PushConnector;

import org.json.JSONObject;

/** A Recruit connector: the Recruit service pushes the modules' data (see PushConnector). */
public class RecruitConnector extends PushConnector
{
	public RecruitConnector() throws Exception
	{
		super(ConnectorService.RECRUIT.getGroup());
	}

	public RecruitConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(ConnectorService.RECRUIT.getGroup(), connDBInfoId, req);
	}

	/** Sets the connector up in the given workspace (dbId, when given) or in a new one. */
	public void setupProcess(ZDBRequest req, Long dbId) throws Exception
	{
		setupPushConnector(req, dbId, ConnectorService.RECRUIT.getService(), new JSONObject());
	}
}
