package com.zoho.reports.connector.gad;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Google Ads connectors share. */
public class ZRGADCommonInfo extends ConnectorKeyInfo
{
	private static final ZRGADCommonInfo INSTANCE = new ZRGADCommonInfo();

	private ZRGADCommonInfo()
	{
		super(ConnectorService.GAD);
	}

	public static ZRGADCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
