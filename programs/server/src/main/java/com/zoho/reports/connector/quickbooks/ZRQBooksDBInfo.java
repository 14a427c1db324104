package com.zoho.reports.connector.quickbooks;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorDBInfo;

/** A QuickBooks connector's row: the common columns, then the company (realm) and the tokens it was granted. */
public class ZRQBooksDBInfo extends ConnectorDBInfo
{
	public static final int QB_COMPANYID = 14;
	public static final int QB_ACCESSTOKEN = 15;
	public static final int QB_ACCESSTOKENSECRET = 16;

	public ZRQBooksDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		super(connectorDBInfoId, req);
	}

	@Override
	public String getDBInfoQuery()
	{
		return "GetQBooksConnectionDetails";
	}

	public String getCompanyId()
	{
		return (String) connDBInfoDetails[QB_COMPANYID];
	}

	public String getAccessToken()
	{
		return (String) connDBInfoDetails[QB_ACCESSTOKEN];
	}

	public String getAccessTokenSecret()
	{
		return (String) connDBInfoDetails[QB_ACCESSTOKENSECRET];
	}
}
