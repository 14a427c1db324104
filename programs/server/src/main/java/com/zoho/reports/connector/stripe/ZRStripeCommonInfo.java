package com.zoho.reports.connector.stripe;

import com.zoho.reports.connector.ConnectorKeyInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Stripe connectors share. */
public class ZRStripeCommonInfo extends ConnectorKeyInfo
{
	private static final ZRStripeCommonInfo INSTANCE = new ZRStripeCommonInfo();

	private ZRStripeCommonInfo()
	{
		super(ConnectorService.STRIPE);
	}

	public static ZRStripeCommonInfo getInstance()
	{
		return INSTANCE;
	}
}
