package com.zoho.reports.connector.servicenow;

import com.adventnet.zoho.db.common.ZDBException;
import com.zoho.reports.connector.ConnectorDBInfo;

/**
 * A ServiceNow connector's row: the common columns, then the instance's address and the OAuth
 * tokens the instance granted (the access token with the time it expires, and the refresh token).
 */
public class SNowDBInfo extends ConnectorDBInfo
{
	public static final int SNOW_INSTANCEURL = 14;
	public static final int SNOW_ACCESSTOKEN = 15;
	public static final int SNOW_REFRESHTOKEN = 16;
	public static final int SNOW_EXPIRESAT = 17;

	public SNowDBInfo(long connectorDBInfoId) throws Exception
	{
		super(connectorDBInfoId, null);
	}

	@Override
	public String getDBInfoQuery()
	{
		return "GetSNowConnectionDetails";
	}

	public String getInstanceURL()
	{
		return (String) connDBInfoDetails[SNOW_INSTANCEURL];
	}

	/**
	 * A valid access token: the stored one while it lasts, else a new one got with the refresh
	 * token and stored. Throws SNOW_ACCESS_DENIED when the instance refuses the refresh token.
	 */
	public synchronized String getAccessToken() throws Exception
	{
		Object expiresAt = connDBInfoDetails[SNOW_EXPIRESAT];
		if (connDBInfoDetails[SNOW_ACCESSTOKEN] != null && expiresAt != null && ((Number) expiresAt).longValue() > System.currentTimeMillis())
		{
			return (String) connDBInfoDetails[SNOW_ACCESSTOKEN];
		}
		String refreshToken = (String) connDBInfoDetails[SNOW_REFRESHTOKEN];
		if (refreshToken == null)
		{
			throw new ZDBException(SNowErrorCodes.SNOW_ACCESS_DENIED, null, null);
		}
		Object[] token = SNowUtil.refreshAccessToken(getInstanceURL(), refreshToken);
		SNowUtil.storeAccessToken(getConnectorDBInfoId(), (String) token[0], (Long) token[1]);
		connDBInfoDetails[SNOW_ACCESSTOKEN] = token[0];
		connDBInfoDetails[SNOW_EXPIRESAT] = token[1];
		return (String) token[0];
	}
}
