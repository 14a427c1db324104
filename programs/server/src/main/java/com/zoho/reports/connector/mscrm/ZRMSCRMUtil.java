package com.zoho.reports.connector.mscrm;

/** The Microsoft Dynamics CRM application's keys that the on-premise admin typed. */
public class ZRMSCRMUtil
{
	public static String op_CLIENTID = "";
	public static String op_CLIENTSECRET = "";
}
