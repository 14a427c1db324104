package com.zoho.reports.connector.zohodesk;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.PushConnector;

import org.json.JSONObject;

/** A Desk connector: the Desk service pushes the modules' data (see PushConnector). */
public class ZRZDeskConnector extends PushConnector
{
	public ZRZDeskConnector() throws Exception
	{
		super(ConnectorService.ZOHODESK.getGroup());
	}

	public ZRZDeskConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(ConnectorService.ZOHODESK.getGroup(), connDBInfoId, req);
	}

	/** Sets the connector up in the given workspace (dbId, when given) or in a new one; with needCRMLookup, its tables are looked up to the CRM connector's. */
	public void setupProcess(ZDBRequest req, Long dbId, boolean needCRMLookup) throws Exception
	{
		setupPushConnector(req, dbId, ConnectorService.ZOHODESK.getService(), new JSONObject().put("NEEDCRMLOOKUP", needCRMLookup));
	}
}
