package com.zoho.reports.connector.zohocrm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.PushConnector;

import org.json.JSONObject;

/** A Zoho CRM connector: the Zoho CRM service pushes the modules' data (see PushConnector). */
public class ZRZohoCRMConnector extends PushConnector
{
	public ZRZohoCRMConnector() throws Exception
	{
		super(ConnectorService.ZOHOCRM.getGroup());
	}

	public ZRZohoCRMConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(ConnectorService.ZOHOCRM.getGroup(), connDBInfoId, req);
	}

	/** Sets the connector up in the given workspace (dbId, when given) or in a new one; isApiMode tells the service the setup came through the API. */
	public void setupProcess(ZDBRequest req, Long dbId, boolean isApiMode, String service) throws Exception
	{
		setupPushConnector(req, dbId, service, new JSONObject().put("ISAPIMODE", isApiMode));
	}
}
