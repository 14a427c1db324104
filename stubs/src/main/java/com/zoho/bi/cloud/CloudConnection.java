// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.cloud;

import com.zoho.sas.container.AppResources;

/** Where the maker's cloud services are: the setting zapp.cloud.url. */
public final class CloudConnection
{
	private CloudConnection()
	{
	}

	public static String getCloudBaseURL()
	{
		return AppResources.getProperty("zapp.cloud.url", "http://127.0.0.1");
	}
}
