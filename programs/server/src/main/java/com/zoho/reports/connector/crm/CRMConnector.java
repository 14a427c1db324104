package com.zoho.reports.connector.crm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.PushConnector;

import org.json.JSONObject;

/** A CRM connector: the CRM service pushes the modules' data (see PushConnector). */
public class CRMConnector extends PushConnector
{
	public CRMConnector() throws Exception
	{
		super(ConnectorService.CRM.getGroup());
	}

	public CRMConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(ConnectorService.CRM.getGroup(), connDBInfoId, req);
	}

	/** Sets the connector up in a new workspace; isApiMode tells the service the setup came through the API. */
	public void setupProcess(ZDBRequest req, boolean isApiMode) throws Exception
	{
		setupPushConnector(req, null, ConnectorService.CRM.getService(), new JSONObject().put("ISAPIMODE", isApiMode));
	}
}
