package com.zoho.reports.connector.twitter;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.reports.connector.ConnectorDBInfo;

/** A Twitter connector's row: the common columns, then the account's access token and its secret (kept encrypted). */
public class ZRTwitterDBInfo extends ConnectorDBInfo
{
	private static final int ACCESS_TOKEN = 14;
	private static final int ACCESS_TOKEN_SECRET = 15;

	public ZRTwitterDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		super(connectorDBInfoId, req);
	}

	@Override
	public String getDBInfoQuery()
	{
		return "GetTwitterConnectionDetails";
	}

	public String getAccessToken() throws com.zoho.ear.common.util.EARException
	{
		return EARUtil.decrypt(connDBInfoDetails[ACCESS_TOKEN]);
	}

	public String getAccessTokenSecret() throws com.zoho.ear.common.util.EARException
	{
		return EARUtil.decrypt(connDBInfoDetails[ACCESS_TOKEN_SECRET]);
	}
}
