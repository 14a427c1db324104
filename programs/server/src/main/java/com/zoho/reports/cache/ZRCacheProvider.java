package com.zoho.reports.cache;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The metadata objects kept in this server's memory, by kind (their class) and id, each with the
 * workspace it belongs to; they are dropped when what they were read from changes.
 */
public class ZRCacheProvider
{
	private static final Map<Class<?>, Map<Object, Object[]>> CACHE = new ConcurrentHashMap<Class<?>, Map<Object, Object[]>>();

	/** The cached object of the kind and id, else the one the loader reads (then kept, under the workspace). */
	public static <T> T get(Object id, Class<T> type, Long dbId, Callable<T> loader) throws Exception
	{
		Map<Object, Object[]> byId = CACHE.computeIfAbsent(type, k -> new ConcurrentHashMap<Object, Object[]>());
		Object[] entry = byId.get(id);
		if (entry == null)
		{
			entry = new Object[] {loader.call(), dbId};
			byId.put(id, entry);
		}
		return type.cast(entry[0]);
	}

	public static void dropCache(Object id, Class<?> type)
	{
		Map<Object, Object[]> byId = CACHE.get(type);
		if (byId != null && id != null)
		{
			byId.remove(id);
		}
	}

	/** Drops every cached object of the workspace, of all kinds. */
	public static void dropAllDBCache(Long dbId)
	{
		for (Map<Object, Object[]> byId : CACHE.values())
		{
			byId.values().removeIf(entry -> dbId != null && dbId.equals(entry[1]));
		}
	}
}
