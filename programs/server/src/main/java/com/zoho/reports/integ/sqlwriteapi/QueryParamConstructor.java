package com.zoho.reports.integ.sqlwriteapi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parameters of the write API's queries, as JSON: the table (with its schema, when given),
 * columns, conditions, a source query, and where the query runs (the mandatory parameters:
 * organization id or null for the workspace's, workspace id, transaction option).
 */
public class QueryParamConstructor
{
	static final String TABLE = "TABLE";
	static final String SCHEMA = "SCHEMA";
	static final String COLUMNS = "COLUMNS";
	static final String WHERE = "WHERE";
	static final String MATCH_ALL = "MATCHALL";
	static final String SELECT = "SELECT";
	static final String IGNORE_DUPLICATES = "IGNOREDUPLICATES";
	static final String CONFLICT_COLUMNS = "CONFLICTCOLUMNS";
	static final String QUOTE = "QUOTE";
	static final String MANDATORY = "MANDATORY";

	/** All the rows of the table, in the given columns ("*" for all). */
	public static JSONObject getSelectQueryParam(String tableName, String columns)
	{
		return getSelectQueryParam(tableName, columns, true, null);
	}

	/** The rows of the table that meet all (matchAll) or any of the conditions (SQL conditions on its columns). */
	public static JSONObject getSelectQueryParam(String tableName, String columns, boolean matchAll, String[] whereConditions)
	{
		JSONObject param = new JSONObject();
		param.put(TABLE, tableName);
		param.put(COLUMNS, columns);
		param.put(MATCH_ALL, matchAll);
		param.put(WHERE, whereConditions == null ? new JSONArray() : new JSONArray(whereConditions));
		return param;
	}

	/**
	 * Rows of the source query inserted into the table's columns ("" for all, in order); with
	 * ignoreDuplicates, rows that clash on the conflict columns (any unique key when null) are
	 * skipped; with quoteIdentifiers, the table and column names are quoted.
	 */
	public static JSONObject getBatchInsertQueryParam(String tableName, String columns, JSONObject selectQuery, boolean ignoreDuplicates, boolean quoteIdentifiers,
			String conflictColumns, String schemaName, Object[] mandatoryParams)
	{
		JSONObject param = new JSONObject();
		param.put(TABLE, tableName);
		param.putOpt(SCHEMA, schemaName);
		param.put(COLUMNS, columns);
		param.put(SELECT, selectQuery);
		param.put(IGNORE_DUPLICATES, ignoreDuplicates);
		param.put(QUOTE, quoteIdentifiers);
		param.putOpt(CONFLICT_COLUMNS, conflictColumns);
		param.put(MANDATORY, mandatoryParams);
		return param;
	}

	public static JSONObject getTruncateQueryParam(String tableName, Object[] mandatoryParams)
	{
		JSONObject param = new JSONObject();
		param.put(TABLE, tableName);
		param.put(MANDATORY, mandatoryParams);
		return param;
	}

	public static JSONObject getDropTableIfExistsQueryParam(String tableName, String schemaName, Object[] mandatoryParams)
	{
		JSONObject param = getTruncateQueryParam(tableName, mandatoryParams);
		param.putOpt(SCHEMA, schemaName);
		return param;
	}
}
