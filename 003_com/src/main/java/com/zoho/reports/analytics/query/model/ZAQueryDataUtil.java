package com.zoho.reports.analytics.query.model;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.za.ChartContext;

import java.util.Arrays;

/**
 * Whether a workspace's reports are queried through AQL, where measures of several related tables
 * may be combined: for every workspace when zdb.aql.enable is set, else for the workspaces listed in
 * zdb.aql.enabled.dbids (ids separated by commas).
 */
public class ZAQueryDataUtil
{
	public static boolean enableAQL(Long dbId, ZDBRequest req)
	{
		if (Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.aql.enable", "false")))
		{
			return true;
		}
		String dbIds = ZDBGlobalSettings.get("zdb.aql.enabled.dbids", "");
		return dbId != null && Arrays.asList(dbIds.replace(" ", "").split(",")).contains(String.valueOf(dbId));
	}

	public static boolean enableAQL(ChartContext ctx)
	{
		return enableAQL(ctx.getDBID(), ctx.getZDBRequest());
	}
}
