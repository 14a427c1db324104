// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.config;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The framework's JSON configuration (sfwconfig.json). Its RedisConfig object holds "Pools" (each
 * with PoolName, MaxSize, ConnectionTimeout and optionally Port), "NameSpaces" (each with POOLNAME
 * and DBNUMBER), optionally "ConnectionHandler" (the class that gives the Redis connections) and
 * "PostInitPoolTasks" (classes run once the pools are up).
 */
public final class SFWConfiguration
{
	private static volatile JSONObject config = new JSONObject();

	private SFWConfiguration()
	{
	}

	public static void load(String path) throws Exception
	{
		config = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	public static final class RedisConfig
	{
		private RedisConfig()
		{
		}

		private static JSONObject redis()
		{
			JSONObject redis = config.optJSONObject("RedisConfig");
			return redis == null ? new JSONObject() : redis;
		}

		public static JSONObject getPools()
		{
			JSONObject pools = redis().optJSONObject("Pools");
			return pools == null ? new JSONObject() : pools;
		}

		public static JSONObject getNameSpaces()
		{
			JSONObject nameSpaces = redis().optJSONObject("NameSpaces");
			return nameSpaces == null ? new JSONObject() : nameSpaces;
		}

		public static String getConnectionHandler()
		{
			return redis().optString("ConnectionHandler", null);
		}

		public static Iterable<Object> getPostInitPoolTasks()
		{
			return redis().has("PostInitPoolTasks") ? redis().getJSONArray("PostInitPoolTasks") : List.of();
		}
	}
}
