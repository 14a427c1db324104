package com.zoho.reports.connector.hspot;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the HubSpot connectors share. */
public class HSCommonInfo extends ConnectorKeyInfo
{
	private static final HSCommonInfo INSTANCE = new HSCommonInfo();

	private HSCommonInfo()
	{
		super(ConnectorService.HUBSPOT);
	}

	public static HSCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
