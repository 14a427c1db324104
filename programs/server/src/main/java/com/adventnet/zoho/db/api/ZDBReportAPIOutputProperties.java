package com.adventnet.zoho.db.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Where each property of a view stands in the rows of the API's view lists.
 */
public class ZDBReportAPIOutputProperties
{
	public static class OutputProperty
	{
		public final String name;
		public final int index;

		public OutputProperty(String name, int index)
		{
			this.name = name;
			this.index = index;
		}
	}

	public static final Map<String, OutputProperty> GETVIEWSPROPS = props(new String[]{"VIEW_ID", "VIEW_NAME", "DISC", "CREATED_TIME", "LAST_DATA_MODTIME", "MODIFIEDBY_ZUID", "LASTDESIGNMODTIME", "DESIGNMODBY_ZUID", "OWNER_ZUID", "SHAREDBY", "LASTMODIFIED", "ISFAV", "DBID", "DB_NAME"}, new int[]{0, 1, 5, 7, 9, 10, 11, 12, 13, 14, 16, 17, 19, 20});

	private static Map<String, OutputProperty> props(String[] names, int[] indexes)
	{
		Map<String, OutputProperty> map = new HashMap<String, OutputProperty>();
		for(int i = 0; i < names.length; i++)
		{
			map.put(names[i], new OutputProperty(names[i], indexes[i]));
		}
		return Collections.unmodifiableMap(map);
	}
}
