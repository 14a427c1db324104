package com.zoho.reports.integ.sqlwriteapi;

import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.reports.integ.ResourceMetaDataAdapter;

import org.json.JSONObject;

/** Helpers of the write API: where its queries run, and how names are written. */
public class WriteQueryUtil
{
	/** An empty table like the source: same columns, defaults, constraints and indexes. */
	public static void createSimilarTable(String sourceTable, String newTable, Object[] mandatoryParams) throws Exception
	{
		SQLQueryAPI.executeUpdate("CREATE TABLE " + name(null, newTable, false) + " (LIKE " + name(null, sourceTable, false) + " INCLUDING ALL)", getAdapter(mandatoryParams));
	}

	/** The adapter of the workspace's data: {organization id (null for the workspace's), workspace id, transaction option}. */
	static ResourceMetaDataAdapter getAdapter(Object[] mandatoryParams) throws Exception
	{
		Long dbId = ((Number) mandatoryParams[1]).longValue();
		String zsoId = mandatoryParams[0] != null ? String.valueOf(mandatoryParams[0]) : String.valueOf(ZDBCacheAPI.getDBConfig(dbId, null).getZsoId());
		TransactionOption txnOpt = mandatoryParams.length > 2 && mandatoryParams[2] != null ? (TransactionOption) mandatoryParams[2] : TransactionOption.TXN_OPTIONAL;
		ResourceMetaDataAdapter adapter = new ResourceMetaDataAdapter(zsoId, dbId, false, txnOpt);
		adapter.isDataQuery = true;
		return adapter;
	}

	static ResourceMetaDataAdapter getAdapter(JSONObject param) throws Exception
	{
		return getAdapter((Object[]) param.get(QueryParamConstructor.MANDATORY));
	}

	/** The table's name as SQL: with its schema when given; quoted when asked (quotes in it doubled). */
	static String name(String schema, String table, boolean quote)
	{
		return (schema == null ? "" : ident(schema, quote) + ".") + ident(table, quote);
	}

	static String ident(String name, boolean quote)
	{
		if (!quote)
		{
			if (!name.matches("[A-Za-z_][A-Za-z0-9_$]*"))
			{
				throw new IllegalArgumentException("Not a plain SQL name: " + name);
			}
			return name;
		}
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
