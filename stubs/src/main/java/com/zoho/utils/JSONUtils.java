// Stand-in for the maker's shared libraries.
package com.zoho.utils;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.json.JSONArray;

public class JSONUtils
{
	/** The array's elements as strings, in order, each once. */
	public static Collection<String> jsonArrayToStringCollection(JSONArray array)
	{
		Collection<String> values = new LinkedHashSet<>();
		for (int i = 0; i < array.length(); i++)
		{
			values.add(String.valueOf(array.get(i)));
		}
		return values;
	}
}
