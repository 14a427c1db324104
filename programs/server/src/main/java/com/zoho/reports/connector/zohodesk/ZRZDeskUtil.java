package com.zoho.reports.connector.zohodesk;

import com.zoho.reports.connector.ConnectorUtil;

/** The Desk connector's handling of the data the Desk service pushes. */
public class ZRZDeskUtil
{
	/** The module status for a notice of pushed data of the mode. */
	public static long getStatusByMode(String mode)
	{
		return ConnectorUtil.getModStatusByMode(mode);
	}
}
