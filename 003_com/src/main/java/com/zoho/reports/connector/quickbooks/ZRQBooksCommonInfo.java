package com.zoho.reports.connector.quickbooks;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the QuickBooks connectors share. */
public class ZRQBooksCommonInfo extends ConnectorKeyInfo
{
	private static final ZRQBooksCommonInfo INSTANCE = new ZRQBooksCommonInfo();

	private ZRQBooksCommonInfo()
	{
		super(ConnectorService.QUICKBOOKS);
	}

	public static ZRQBooksCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
