package com.zoho.reports.framework.mobiledevice;

import com.adventnet.zoho.db.common.ZDBRequest;

import javax.servlet.http.HttpServletRequest;

/** Tells the device a request comes from by its User-Agent header: phones, tablets, Android and iOS. */
public class MobileDeviceUtil implements MobileDeviceConstants
{
	private static boolean has(String agent, String mark)
	{
		return agent != null && agent.contains(mark);
	}

	private static boolean isIos(String agent)
	{
		return has(agent, IPHONE) || has(agent, IPAD) || has(agent, IPOD);
	}

	/** A phone: iPhone, iPod, an Android phone or another mobile browser. */
	private static boolean isPhone(String agent)
	{
		if (has(agent, IPHONE) || has(agent, IPOD) || (has(agent, ANDROID) && has(agent, MOBILE)))
		{
			return true;
		}
		for (String mark : OTHER_MOBILES)
		{
			if (has(agent, mark))
			{
				return true;
			}
		}
		return false;
	}

	/** A phone or a tablet. */
	private static boolean isMobile(String agent)
	{
		return isPhone(agent) || has(agent, IPAD) || has(agent, ANDROID);
	}

	public static boolean isMobileDevice(HttpServletRequest request)
	{
		return isMobile(request.getHeader(USER_AGENT));
	}

	public static boolean isMobileDevice(ZDBRequest request)
	{
		return isMobile(request.getHeader(USER_AGENT));
	}

	public static boolean isMobilePhone(ZDBRequest request)
	{
		return isPhone(request.getHeader(USER_AGENT));
	}

	public static boolean isIPhoneDevice(ZDBRequest request)
	{
		return has(request.getHeader(USER_AGENT), IPHONE);
	}

	public static boolean isAndroidDevice(HttpServletRequest request)
	{
		return has(request.getHeader(USER_AGENT), ANDROID);
	}

	public static boolean isIosDevice(HttpServletRequest request)
	{
		return isIos(request.getHeader(USER_AGENT));
	}
}
