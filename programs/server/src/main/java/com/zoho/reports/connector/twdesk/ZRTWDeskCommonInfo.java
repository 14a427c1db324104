package com.zoho.reports.connector.twdesk;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Teamwork Desk connectors share. */
public class ZRTWDeskCommonInfo extends ConnectorKeyInfo
{
	private static final ZRTWDeskCommonInfo INSTANCE = new ZRTWDeskCommonInfo();

	private ZRTWDeskCommonInfo()
	{
		super(ConnectorService.TWDESK);
	}

	public static ZRTWDeskCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
