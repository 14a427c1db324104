package com.zoho.reports.connector.crm;

import com.zoho.reports.connector.ConnectorUtil;

/** The CRM connector's handling of the data the CRM service pushes. */
public class CRMUtil
{
	/** The module status for a notice of pushed data of the mode. */
	public static long getStatusByMode(String mode)
	{
		return ConnectorUtil.getModStatusByMode(mode);
	}
}
