package com.zoho.reports.connector.googleanalytics;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Google Analytics connectors share. */
public class GoogleAnalyticsCommonInfo extends ConnectorKeyInfo
{
	private static final GoogleAnalyticsCommonInfo INSTANCE = new GoogleAnalyticsCommonInfo();

	private GoogleAnalyticsCommonInfo()
	{
		super(ConnectorService.GOOGLE_ANALYTICS);
	}

	public static GoogleAnalyticsCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
