// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.redis.sync;

/** Work done while holding a Redis lock. */
@FunctionalInterface
public interface RedisLockTask
{
	boolean executeCode(Object callBackData) throws Exception;
}
