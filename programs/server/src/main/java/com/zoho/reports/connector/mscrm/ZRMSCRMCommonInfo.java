package com.zoho.reports.connector.mscrm;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Dynamics CRM connectors share. */
public class ZRMSCRMCommonInfo extends ConnectorKeyInfo
{
	private static final ZRMSCRMCommonInfo INSTANCE = new ZRMSCRMCommonInfo();

	private ZRMSCRMCommonInfo()
	{
		super(ConnectorService.MSCRM);
	}

	public static ZRMSCRMCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
