// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.redis;

import com.zoho.bi.serverframework.config.SFWProps;

/** Whether the server uses Redis: sfw.can.use.redis in sfwprops.properties. */
public final class RedisUtil
{
	private RedisUtil()
	{
	}

	public static boolean canUseRedis()
	{
		return Boolean.parseBoolean(SFWProps.getProperty("sfw.can.use.redis", "false"));
	}
}
