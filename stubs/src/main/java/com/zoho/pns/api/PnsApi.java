// Stand-in for the maker's push notification service (a plain stand-in: devices are registered in memory, and a notification is logged for each registered device, not sent).
package com.zoho.pns.api;

/** The push notification service's delivery side; it needs readying before notifications are sent. */
public final class PnsApi
{
	private static volatile boolean initialized;

	private PnsApi()
	{
	}

	/** Readies delivery; repeated calls change nothing. */
	public static void initialize()
	{
		initialized = true;
	}
}
