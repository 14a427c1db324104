// Stand-in for the maker's usage tracking tools.
package com.me.tools.zcutil;

import java.util.Properties;

/**
 * Product usage tracking. It can be turned on and off, but no tracking server stands behind this
 * stand-in: the installation has no customer id and nothing is ever sent.
 */
public final class METrack
{
	private static final ZCUtil ZC_UTIL = new ZCUtil();
	private static volatile boolean enabled;

	private METrack()
	{
	}

	/** The id the tracking server gave this installation; none without a server. */
	public static String getCustomerID()
	{
		return null;
	}

	public static boolean isEnable()
	{
		return enabled;
	}

	public static void enable(Properties proxyProps)
	{
		enabled = true;
	}

	public static void disable(Properties proxyProps)
	{
		enabled = false;
	}

	public static void shutdown(Properties proxyProps)
	{
		enabled = false;
	}

	public static ZCUtil getZCUtil()
	{
		return ZC_UTIL;
	}

	/** Sends the data; without a tracking server (and customer id) there is nowhere to send it. */
	public static void updateMultiFormdData(ApplicationData data, Properties proxyProps)
	{
	}

	/** The periodic upload; without a customer id nothing is due. */
	public static void ZCScheduler(Properties proxyProps, boolean pushAllBaseDetails)
	{
	}
}
