// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework;

import com.zoho.bi.serverframework.config.SFWConfiguration;
import com.zoho.bi.serverframework.config.SFWProps;
import com.zoho.bi.serverframework.redis.RedisConnectionUtil;

/** Starts the framework: its properties, its JSON configuration and, when enabled, its Redis pools. */
public final class ServerFramework
{
	private ServerFramework()
	{
	}

	public static void initialize(String propsPath, String configPath, SFWInitializer initializer) throws Exception
	{
		SFWProps.setInitializer(initializer);
		SFWProps.loadProps(propsPath);
		SFWConfiguration.load(configPath);
		RedisConnectionUtil.initializePools();
	}
}
