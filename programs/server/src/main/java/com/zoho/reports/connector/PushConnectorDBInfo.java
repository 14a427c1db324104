package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBRequest;

/** The row of a connector whose service pushes its data: the common columns alone. */
public class PushConnectorDBInfo extends ConnectorDBInfo
{
	public PushConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		super(connectorDBInfoId, req);
	}

	@Override
	public String getDBInfoQuery()
	{
		return "GetConnectionDetails";
	}
}
