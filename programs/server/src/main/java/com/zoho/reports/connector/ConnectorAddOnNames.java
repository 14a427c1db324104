/*
 * Holds three add-on name strings as interface constants, which any implementing class can use
 * without qualification.
 */
package com.zoho.reports.connector;

public interface ConnectorAddOnNames
{
	public static final String ZSDPMSP = "ZSDPMSP";
	public static final String OPM_ADDON_NAME = "OpManager";
	public static final String APM_ADDON_NAME = "AppManager";
}
