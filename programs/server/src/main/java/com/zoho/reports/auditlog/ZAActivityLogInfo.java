package com.zoho.reports.auditlog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;

/**
 * What the activity log records for a request (carried as the ACTIVITYLOGINFOOBJ attribute): the
 * action, details added per action as key and value, and whether the request is left out of the
 * log.
 */
public class ZAActivityLogInfo
{
	private String actions;
	private final JSONObject additionalInfo = new JSONObject();
	private boolean skipLogging = false;

	public void setActions(String actions)
	{
		this.actions = actions;
	}

	public void setSkipLogging(boolean skipLogging)
	{
		this.skipLogging = skipLogging;
	}

	/** Adds a detail of the given action; a collection is kept as a JSON array, other objects as text. */
	public void setActivityAdditionalInfo(String action, String key, Object value)
	{
		JSONObject info = additionalInfo.optJSONObject(action);
		if (info == null)
		{
			info = new JSONObject();
			additionalInfo.put(action, info);
		}
		if (value instanceof Collection)
		{
			info.put(key, new JSONArray((Collection<?>) value));
		}
		else if (value == null || value instanceof Number || value instanceof Boolean || value instanceof JSONObject)
		{
			info.put(key, value == null ? JSONObject.NULL : value);
		}
		else
		{
			info.put(key, value.toString());
		}
	}
}
