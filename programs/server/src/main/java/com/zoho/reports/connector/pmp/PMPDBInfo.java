package com.zoho.reports.connector.pmp;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorDBInfo;

/** A Password Manager Pro (or PAM360) connector's row: the common columns, then the server's address, its API token and the key token its published views are opened with. */
public class PMPDBInfo extends ConnectorDBInfo
{
	public static final int PMP_ADDRESS = 14;
	public static final int PMP_AUTHTOKEN = 15;
	public static final int PMP_PAMKEYTOKEN = 16;

	public PMPDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		super(connectorDBInfoId, req);
	}

	@Override
	public String getDBInfoQuery()
	{
		return "GetPMPConnectionDetails";
	}

	public String getAddress()
	{
		return (String) connDBInfoDetails[PMP_ADDRESS];
	}

	public String getAuthToken()
	{
		return (String) connDBInfoDetails[PMP_AUTHTOKEN];
	}

	public String getPAMKeyToken()
	{
		return (String) connDBInfoDetails[PMP_PAMKEYTOKEN];
	}
}
