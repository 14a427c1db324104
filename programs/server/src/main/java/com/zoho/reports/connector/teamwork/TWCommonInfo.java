package com.zoho.reports.connector.teamwork;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Teamwork Projects connectors share. */
public class TWCommonInfo extends ConnectorKeyInfo
{
	private static final TWCommonInfo INSTANCE = new TWCommonInfo();

	private TWCommonInfo()
	{
		super(ConnectorService.TW);
	}

	public static TWCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
