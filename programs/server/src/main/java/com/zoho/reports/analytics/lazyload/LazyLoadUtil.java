package com.zoho.reports.analytics.lazyload;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;

/**
 * Whether a chart's thresholds over the whole table are left out of its first response, to be
 * computed afterwards: only when the server allows it and the client asks for it.
 */
public class LazyLoadUtil implements ZATaskConstants
{
	public static boolean isLazyLoadAllowed(ZDBRequest req)
	{
		return req != null && Boolean.parseBoolean(ZDBGlobalSettings.get(LAZY_LOAD_ENABLE_PROPERTY, "false")) && req.getBooleanParam(LAZY_LOAD_PARAM, false);
	}
}
