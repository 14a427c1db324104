package com.zoho.reports.connector.zohobooks;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.PushConnector;

import org.json.JSONObject;

/** A Books connector: the Books service pushes the modules' data (see PushConnector). */
public class ZRZBooksConnector extends PushConnector
{
	public ZRZBooksConnector() throws Exception
	{
		super(ConnectorService.ZBOOKS.getGroup());
	}

	public ZRZBooksConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(ConnectorService.ZBOOKS.getGroup(), connDBInfoId, req);
	}

	/** Sets the connector up for the finance service (Books, Invoice, Inventory...) in the given workspace (dbId, when given) or in a new one; with needCRMLookup, its tables are looked up to the CRM connector's. */
	public void setupProcess(ZDBRequest req, Long dbId, boolean needCRMLookup, String service) throws Exception
	{
		setupPushConnector(req, dbId, service, new JSONObject().put("NEEDCRMLOOKUP", needCRMLookup));
	}
}
