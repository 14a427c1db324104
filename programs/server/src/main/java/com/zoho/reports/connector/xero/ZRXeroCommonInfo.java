package com.zoho.reports.connector.xero;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Xero connectors share. */
public class ZRXeroCommonInfo extends ConnectorKeyInfo
{
	private static final ZRXeroCommonInfo INSTANCE = new ZRXeroCommonInfo();

	private ZRXeroCommonInfo()
	{
		super(ConnectorService.XERO);
	}

	public static ZRXeroCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
