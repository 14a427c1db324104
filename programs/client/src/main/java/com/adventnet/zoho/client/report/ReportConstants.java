package com.adventnet.zoho.client.report;

/**
 * Constants of the report API requests, seen unqualified by the clients that implement it.
 */
public interface ReportConstants
{
	public static final String API_VERSION = "1.0";
}
