// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.redis;

import com.zoho.bi.serverframework.config.SFWConfiguration;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Redis pool and database number. A namespace named in sfwconfig.json takes its POOLNAME and
 * DBNUMBER from there when first used; an unknown name is a pool of that name with database 0.
 */
public final class RedisNameSpace
{
	private static final Map<String, RedisNameSpace> INSTANCES = new ConcurrentHashMap<>();

	private final String name;
	private String poolName;
	private int dbNumber;
	private boolean resolved;

	private RedisNameSpace(String name, String poolName, int dbNumber, boolean resolved)
	{
		this.name = name;
		this.poolName = poolName;
		this.dbNumber = dbNumber;
		this.resolved = resolved;
	}

	public static RedisNameSpace getInstance(String name)
	{
		return INSTANCES.computeIfAbsent(name, n -> new RedisNameSpace(n, n, 0, false));
	}

	public static RedisNameSpace getInstance(String poolName, int dbNumber)
	{
		return INSTANCES.computeIfAbsent(poolName + ":" + dbNumber, n -> new RedisNameSpace(n, poolName, dbNumber, true));
	}

	public static void deleteRedisNamespace(String poolName, int dbNumber)
	{
		INSTANCES.remove(poolName + ":" + dbNumber);
	}

	private synchronized void resolve()
	{
		if (!resolved)
		{
			JSONObject conf = SFWConfiguration.RedisConfig.getNameSpaces().optJSONObject(name);
			if (conf != null)
			{
				poolName = conf.optString("POOLNAME", name);
				dbNumber = conf.optInt("DBNUMBER", 0);
				resolved = true;
			}
		}
	}

	public String getPoolName()
	{
		resolve();
		return poolName;
	}

	public int getDBNumber()
	{
		resolve();
		return dbNumber;
	}

	@Override
	public String toString()
	{
		return getPoolName() + ":" + getDBNumber();
	}
}
