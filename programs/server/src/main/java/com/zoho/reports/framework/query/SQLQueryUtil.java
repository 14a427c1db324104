package com.zoho.reports.framework.query;

import com.zoho.bi.serverframework.db.Adapter;

import java.util.List;

/** Shortcuts to the statements of SQLQueryAPI that run on their own. */
public class SQLQueryUtil
{
	public static Object[] executeUpdateInNewTxn(String sql, Adapter adapter, NewTxnAndSqlLogBinDets dets) throws Exception
	{
		return SQLQueryAPI.executeUpdateInNewTxn(sql, adapter, dets);
	}

	public static int executeUpdateSQLs(List<String> sqls, Adapter adapter) throws Exception
	{
		return SQLQueryAPI.executeUpdateSQLs(sqls, adapter);
	}
}
