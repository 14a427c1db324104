package com.zoho.reports.framework.sfw;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.zoho.bi.serverframework.SFWInitializer;

/** The server's settings, as the server framework asks for them: the global settings, then the application's properties. */
public class SFWInitializerImpl implements SFWInitializer
{
	@Override
	public String getProperty(String key)
	{
		return ZDBGlobalSettings.get(key);
	}
}
