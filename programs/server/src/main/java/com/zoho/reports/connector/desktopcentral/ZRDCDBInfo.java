package com.zoho.reports.connector.desktopcentral;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorDBInfo;

/** A Desktop Central connector's row. */
public class ZRDCDBInfo extends ConnectorDBInfo
{
	public ZRDCDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		super(connectorDBInfoId, req);
	}

	@Override
	public String getDBInfoQuery()
	{
		return "GetDCConnectionDetails";
	}
}
