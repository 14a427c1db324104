package com.zoho.reports.connector.pmp;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Password Manager Pro and PAM360 connectors share. */
public class PMPCommonInfo extends ConnectorKeyInfo
{
	private static final PMPCommonInfo INSTANCE = new PMPCommonInfo();

	private PMPCommonInfo()
	{
		super(ConnectorService.PASSWORDMANAGERPRO);
	}

	public static PMPCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
