// Stand-in for the maker's SQL dialect translation library.
package com.adventnet.swissqlapi.util.misc;

import java.util.Collection;
import java.util.Map;

/**
 * Look-ups that ignore the case of names.
 */
public class CastingUtil
{
	/** The value of the first key equal to the given one ignoring case; null when there is none. */
	public static Object getValueIgnoreCase(Map map, String key)
	{
		if (map == null || key == null)
		{
			return null;
		}
		if (map.containsKey(key))
		{
			return map.get(key);
		}
		for (Object e : map.entrySet())
		{
			Map.Entry entry = (Map.Entry) e;
			if (entry.getKey() != null && key.equalsIgnoreCase(entry.getKey().toString()))
			{
				return entry.getValue();
			}
		}
		return null;
	}

	/** Whether the collection holds the value, ignoring case. */
	public static boolean ContainsIgnoreCase(Collection values, String value)
	{
		if (values == null || value == null)
		{
			return false;
		}
		for (Object v : values)
		{
			if (v != null && value.equalsIgnoreCase(v.toString()))
			{
				return true;
			}
		}
		return false;
	}
}
