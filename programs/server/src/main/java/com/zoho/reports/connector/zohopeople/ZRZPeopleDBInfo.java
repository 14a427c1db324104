package com.zoho.reports.connector.zohopeople;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorDBInfo;

/** A People connector's row: the common columns, then the People organization and the refresh token of the user who set it up. */
public class ZRZPeopleDBInfo extends ConnectorDBInfo
{
	public static final int ZPEOPLE_ORGID = 14;
	public static final int ZPEOPLE_ORGNAME = 15;
	public static final int ZPEOPLE_REFRESHTOKEN = 16;

	public ZRZPeopleDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		super(connectorDBInfoId, req);
	}

	@Override
	public String getDBInfoQuery()
	{
		return "GetZPeopleConnectionDetails";
	}

	public String getOrgId()
	{
		return (String) connDBInfoDetails[ZPEOPLE_ORGID];
	}

	public String getOrgName()
	{
		return (String) connDBInfoDetails[ZPEOPLE_ORGNAME];
	}

	public String getRefreshToken()
	{
		return (String) connDBInfoDetails[ZPEOPLE_REFRESHTOKEN];
	}
}
