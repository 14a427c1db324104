// Stand-in for the maker's custom connector framework (a plain stand-in: no custom connector is published on this installation, so every connector is a standard one).
package com.zoho.bi.zacustomconnector.customconnector.connectors;

import com.zoho.bi.zacustomconnector.connector.CustomConnector;
import com.zoho.bi.zacustomconnector.connector.CustomConnectorUtil;

/** A connection to a published custom connector, found by its id; none exists, as none is published. */
public class ZAConnConsumerConnector extends CustomConnector
{
	private final long connDBInfoId;

	public ZAConnConsumerConnector(Object request, long connDBInfoId, boolean isNew)
	{
		CustomConnectorUtil.getZUIDFromConnDBInfoId(connDBInfoId);
		this.connDBInfoId = connDBInfoId;
	}

	@Override
	public void deleteConnector(int mode, Object request)
	{
		CustomConnectorUtil.throwIfConnNotAssoToDB(connDBInfoId, null);
	}

	@Override
	public CustomConnectorUtil.CustomConnectorDetsHolder enableTablesAlone(Object request)
	{
		CustomConnectorUtil.throwIfConnNotAssoToDB(connDBInfoId, null);
		return null;
	}
}
