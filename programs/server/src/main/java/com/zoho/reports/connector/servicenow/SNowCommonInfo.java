package com.zoho.reports.connector.servicenow;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the ServiceNow connectors share. */
public class SNowCommonInfo extends ConnectorKeyInfo
{
	private static final SNowCommonInfo INSTANCE = new SNowCommonInfo();

	private SNowCommonInfo()
	{
		super(ConnectorService.SNOW);
	}

	public static SNowCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
