package com.adventnet.zoho.za.drilldown;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The criteria a chart has been drilled through, level by level. The drill path is a JSON object
 * keyed by the level (1 the first drill): {"1": {"cid": column id, "op": operation, "aot": add-on
 * type, "vt": the axis clicked, "cr": the criteria value, "dcr": the criteria as shown, and for a
 * column chosen at the click "dccid", "dcop", "dcaot"}, ...}.
 */
public class DrillCritDetails
{
	/** The criteria of one drill level. */
	public static class DrillCriteria
	{
		private final int level;
		private final JSONObject json;

		DrillCriteria(int level, JSONObject json)
		{
			this.level = level;
			this.json = json;
		}

		public int getLevel()
		{
			return level;
		}

		public Long getColumnId()
		{
			return json.has("cid") ? Long.valueOf(json.get("cid").toString()) : null;
		}

		public String getOperation()
		{
			return json.optString("op", null);
		}

		public String getAddOnType()
		{
			return json.optString("aot", null);
		}

		public String getViewType()
		{
			return json.optString("vt", "XAXIS");
		}

		/** The criteria value the filter uses. */
		public String getCriteriaValue()
		{
			return json.optString("cr", null);
		}

		/** The criteria as shown: the display criteria, else the value. */
		public String getCriteria()
		{
			return json.has("dcr") ? json.getString("dcr") : json.optString("cr", "");
		}

		/** The column the user chose to drill into at this level: {column id, operation, add-on type}, or null. */
		public Object[] getChosenDrillCol()
		{
			if (!json.has("dccid"))
			{
				return null;
			}
			return new Object[] {Long.valueOf(json.get("dccid").toString()), json.optString("dcop", null), json.optString("dcaot", null)};
		}
	}

	private final Map<Integer, DrillCriteria> critDetMap = new TreeMap<Integer, DrillCriteria>();

	public DrillCritDetails(String drillPath)
	{
		if (drillPath == null || drillPath.trim().isEmpty())
		{
			return;
		}
		JSONObject json = new JSONObject(drillPath);
		for (Iterator<String> it = json.keys(); it.hasNext();)
		{
			String key = it.next();
			int level = Integer.parseInt(key);
			critDetMap.put(level, new DrillCriteria(level, json.getJSONObject(key)));
		}
	}

	/** The criteria by level, the first level first. */
	public Map<Integer, DrillCriteria> getCritDetMap()
	{
		return critDetMap;
	}
}
