package com.zoho.reports.connector.hspot;

/** The HubSpot application's keys that the on-premise admin typed. */
public class HSUtil
{
	public static String op_CLIENTID = "";
	public static String op_CLIENTSECRET = "";
}
