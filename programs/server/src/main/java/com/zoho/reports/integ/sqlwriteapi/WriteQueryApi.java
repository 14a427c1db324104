package com.zoho.reports.integ.sqlwriteapi;

import com.zoho.bi.serverframework.db.query.SQLQueryAPI;

import org.json.JSONArray;
import org.json.JSONObject;

/** Writes to the data tables of a workspace, from the parameters QueryParamConstructor makes. */
public class WriteQueryApi
{
	/** Inserts the source query's rows; returns how many were inserted. */
	public static long insertDataIntoTable(JSONObject insertParam) throws Exception
	{
		boolean quote = insertParam.optBoolean(QueryParamConstructor.QUOTE, false);
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(WriteQueryUtil.name(insertParam.optString(QueryParamConstructor.SCHEMA, null), insertParam.getString(QueryParamConstructor.TABLE), quote));
		String columns = insertParam.optString(QueryParamConstructor.COLUMNS, "");
		if (!columns.trim().isEmpty())
		{
			sql.append(" (").append(columnList(columns, quote)).append(")");
		}
		sql.append(" ").append(selectSQL(insertParam.getJSONObject(QueryParamConstructor.SELECT), quote));
		if (insertParam.optBoolean(QueryParamConstructor.IGNORE_DUPLICATES, false))
		{
			String conflict = insertParam.optString(QueryParamConstructor.CONFLICT_COLUMNS, null);
			sql.append(" ON CONFLICT").append(conflict == null ? "" : " (" + columnList(conflict, quote) + ")").append(" DO NOTHING");
		}
		return SQLQueryAPI.executeUpdate(sql.toString(), WriteQueryUtil.getAdapter(insertParam));
	}

	public static void truncateTable(JSONObject truncateParam) throws Exception
	{
		SQLQueryAPI.executeUpdate("TRUNCATE TABLE " + WriteQueryUtil.name(truncateParam.optString(QueryParamConstructor.SCHEMA, null), truncateParam.getString(QueryParamConstructor.TABLE), false), WriteQueryUtil.getAdapter(truncateParam));
	}

	public static void dropTable(JSONObject dropParam) throws Exception
	{
		SQLQueryAPI.executeUpdate("DROP TABLE IF EXISTS " + WriteQueryUtil.name(dropParam.optString(QueryParamConstructor.SCHEMA, null), dropParam.getString(QueryParamConstructor.TABLE), false), WriteQueryUtil.getAdapter(dropParam));
	}

	private static String selectSQL(JSONObject select, boolean quote)
	{
		String columns = select.getString(QueryParamConstructor.COLUMNS).trim();
		StringBuilder sql = new StringBuilder("SELECT ").append(columns.equals("*") ? "*" : columnList(columns, quote))
				.append(" FROM ").append(WriteQueryUtil.name(select.optString(QueryParamConstructor.SCHEMA, null), select.getString(QueryParamConstructor.TABLE), quote));
		JSONArray where = select.optJSONArray(QueryParamConstructor.WHERE);
		if (where != null && where.length() > 0)
		{
			String joiner = select.optBoolean(QueryParamConstructor.MATCH_ALL, true) ? " AND " : " OR ";
			sql.append(" WHERE ");
			for (int i = 0; i < where.length(); i++)
			{
				sql.append(i > 0 ? joiner : "").append("(").append(where.getString(i)).append(")");
			}
		}
		return sql.toString();
	}

	private static String columnList(String columns, boolean quote)
	{
		StringBuilder list = new StringBuilder();
		for (String column : columns.split(","))
		{
			list.append(list.length() > 0 ? ", " : "").append(WriteQueryUtil.ident(column.trim(), quote));
		}
		return list.toString();
	}
}
