package com.zoho.reports.connector.googleanalytics;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

/**
 * The Google Analytics application's keys: on-premise, the ones the admin typed (op_*); until
 * then the product's own application (settings google.analytics.client.id and .secret).
 */
public class GoogleAnalyticsUtil
{
	public static String op_CLIENTID = "";
	public static String op_CLIENTSECRET = "";
	public static final String dummy_op_CLIENTID = ZDBGlobalSettings.get("google.analytics.client.id", "");
	public static final String dummy_op_CLIENTSECRET = ZDBGlobalSettings.get("google.analytics.client.secret", "");
}
