// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.redis;

/** Work run once the Redis pools are up; listed in sfwconfig.json's RedisConfig.PostInitPoolTasks. */
public interface RedisPostInitPoolTask
{
	void execute();
}
