package com.zoho.reports.connector.servicenow;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/** Errors of the ServiceNow connector. */
public interface SNowErrorCodes
{
	ZDBErrorCode SNOW_ACCESS_DENIED = new ZDBErrorCode(25301, "SNOW_ACCESS_DENIED", "zrpt.javaerr.snow.access_denied", 403);
}
