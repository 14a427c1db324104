package com.zoho.reports.connector.zendesk;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Zendesk connectors share. */
public class ZRZendeskCommonInfo extends ConnectorKeyInfo
{
	private static final ZRZendeskCommonInfo INSTANCE = new ZRZendeskCommonInfo();

	private ZRZendeskCommonInfo()
	{
		super(ConnectorService.ZENDESK);
	}

	public static ZRZendeskCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
