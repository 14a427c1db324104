package com.zoho.reports.analytics.query.model;

import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.ZAFilterUtil;

import java.util.Arrays;

import org.json.JSONArray;

/**
 * Whether a workspace's reports are queried through AQL, where measures of several related tables
 * may be combined: for every workspace when zdb.aql.enable is set, else for the workspaces listed in
 * zdb.aql.enabled.dbids (ids separated by commas). Also a criteria row (laid out as ZACriteria) as
 * the expressions of an AQL query.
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

	/** The column a criteria row filters: [table, column (or formula id), operation, add-on type]. */
	public static JSONArray getSelExpIp(Row critRow, ChartContext ctx) throws Exception
	{
		ZAFieldInstance fieldIns = ctx.getZAFieldInstance(critRow);
		JSONArray selExp = new JSONArray();
		selExp.put(fieldIns.getTableName());
		selExp.put(critRow.get(3) != null ? fieldIns.getColMetaList().get(0)[3] : critRow.get(13));
		selExp.put(critRow.get(5));
		selExp.put(critRow.get(4));
		return selExp;
	}

	/** A criteria row as a filter: [column (as getSelExpIp), operation, add-on type, excluded, values]. */
	public static JSONArray getFilterExpImp(Row critRow, ChartContext ctx) throws Exception
	{
		JSONArray filterExp = new JSONArray();
		filterExp.put(getSelExpIp(critRow, ctx));
		filterExp.put(critRow.get(5));
		filterExp.put(critRow.get(4));
		filterExp.put(Boolean.TRUE.equals(critRow.get(8)));
		filterExp.put(new JSONArray(ZAFilterUtil.getCriteriaAsList((String) critRow.get(6), true)));
		return filterExp;
	}
}
