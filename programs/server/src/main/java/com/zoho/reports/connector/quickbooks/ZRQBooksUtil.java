package com.zoho.reports.connector.quickbooks;

/** The QuickBooks application's keys that the on-premise admin typed. */
public class ZRQBooksUtil
{
	public static String op_CLIENTID = "";
	public static String op_CLIENTSECRET = "";
}
