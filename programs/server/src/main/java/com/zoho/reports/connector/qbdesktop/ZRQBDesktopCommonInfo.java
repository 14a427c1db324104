package com.zoho.reports.connector.qbdesktop;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the QuickBooks Desktop connectors share. */
public class ZRQBDesktopCommonInfo extends ConnectorKeyInfo
{
	private static final ZRQBDesktopCommonInfo INSTANCE = new ZRQBDesktopCommonInfo();

	private ZRQBDesktopCommonInfo()
	{
		super(ConnectorService.QBDESKTOP);
	}

	public static ZRQBDesktopCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
