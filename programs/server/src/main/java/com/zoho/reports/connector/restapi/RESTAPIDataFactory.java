package com.zoho.reports.connector.restapi;

import java.util.HashMap;
import java.util.Map;

/**
 * What a sync fetches once and its modules share: lists and maps the connector saves before the
 * modules run, by name.
 */
public class RESTAPIDataFactory
{
	private final Map<String, Object> objects = new HashMap<>();

	public void saveObjToFactory(String key, Object value)
	{
		objects.put(key, value);
	}

	/** The object saved under the key, or null. */
	public Object getObjFromFactory(String key)
	{
		return objects.get(key);
	}
}
