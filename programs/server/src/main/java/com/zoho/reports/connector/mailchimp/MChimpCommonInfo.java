package com.zoho.reports.connector.mailchimp;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Mailchimp connectors share. */
public class MChimpCommonInfo extends ConnectorKeyInfo
{
	private static final MChimpCommonInfo INSTANCE = new MChimpCommonInfo();

	private MChimpCommonInfo()
	{
		super(ConnectorService.MCHIMP);
	}

	public static MChimpCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
