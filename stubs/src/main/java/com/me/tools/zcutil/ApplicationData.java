// Stand-in for the maker's usage tracking tools.
package com.me.tools.zcutil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** Records to upload, by form name. */
public class ApplicationData
{
	private final Map<String, JSONArray> records = new LinkedHashMap<>();

	public void addRecord(String formName, Properties record)
	{
		JSONObject json = new JSONObject();
		record.forEach((k, v) -> json.put(String.valueOf(k), String.valueOf(v)));
		records.computeIfAbsent(formName, k -> new JSONArray()).put(json);
	}

	public void addRecords(String formName, JSONArray list)
	{
		JSONArray target = records.computeIfAbsent(formName, k -> new JSONArray());
		list.forEach(target::put);
	}
}
