package com.zoho.reports.analytics.visualization.chart.json;

import org.json.JSONObject;

/** A JSON object that the chart response builds on its way to a key. */
public class RCJSONObject extends JSONObject
{
	public RCJSONObject()
	{
		super();
	}
}
