package com.zoho.reports.connector.apm;

import com.zoho.reports.connector.restapi.itom.apm.APMIntegUtil;

/** The build limits of the Applications Manager connector, for the migrations. */
public class APMUtil
{
	/** The oldest build of the product that the connector works with. */
	public static Integer getLeastSupportedAPMBuild()
	{
		return Integer.valueOf(APMIntegUtil.getLeastSupportedAPMBuild());
	}
}
