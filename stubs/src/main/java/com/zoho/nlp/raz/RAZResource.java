// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.raz;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The query engine's settings that the application may change while it runs. */
public final class RAZResource
{
	private static final Map<String, String> DYNAMIC_PROPS = new ConcurrentHashMap<>();

	private RAZResource()
	{
	}

	/** Sets the given settings; the others keep their values. */
	public static void updateDynamicProp(Map<String, String> values)
	{
		DYNAMIC_PROPS.putAll(values);
	}

	/** A setting, or null when it was never set. */
	public static String getDynamicProp(String name)
	{
		return DYNAMIC_PROPS.get(name);
	}
}
