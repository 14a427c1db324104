package com.zoho.reports.connector.salesforce;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Salesforce connectors share. */
public class SFCommonInfo extends ConnectorKeyInfo
{
	private static final SFCommonInfo INSTANCE = new SFCommonInfo();

	private SFCommonInfo()
	{
		super(ConnectorService.SF);
	}

	public static SFCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
