package com.zoho.reports.framework.query;

import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;

/** Schema statements: creating, altering and dropping tables through an adapter. */
public class DDLApi
{
	public static int executeDDLUpdate(String sql, Adapter adapter) throws Exception
	{
		return SQLQueryAPI.executeUpdate(sql, adapter);
	}

	/** Runs the statement with MySQL's strict SQL mode off; other databases run it as it is. */
	public static int executDDLUpdateWithChangeSQLMode(String sql, Adapter adapter) throws Exception
	{
		return SQLQueryAPI.setSQLModeAndExecuteUpdate("", sql, adapter);
	}

	public static Object[] executeDDLUpdateInNewTxn(String sql, Adapter adapter, NewTxnAndSqlLogBinDets dets) throws Exception
	{
		return SQLQueryAPI.executeUpdateInNewTxn(sql, adapter, dets);
	}

	public static int dropTable(String tableName, Adapter adapter) throws Exception
	{
		return dropTable(tableName, false, adapter);
	}

	public static int dropTable(String tableName, boolean ifExists, Adapter adapter) throws Exception
	{
		return executeDDLUpdate("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + tableName, adapter);
	}

	/** Drops the table once the running transaction has ended (at once when none runs). */
	public static void dropTableInEndListener(String tableName, boolean ifExists, Adapter adapter) throws Exception
	{
		TransactionUtil.addTransactionEndListener((committed, data) -> dropTable(tableName, ifExists, adapter), null);
	}

	/**
	 * Creates the table with the given statement in a transaction of its own and drops it when the
	 * running transaction ends: a table that lives as long as the caller's transaction.
	 */
	public static void createTempTransactionTableInNewTxn(String tableName, String createSql, Adapter adapter, NewTxnAndSqlLogBinDets dets) throws Exception
	{
		SQLQueryAPI.executeUpdateInNewTxn(createSql, adapter, dets);
		dropTableInEndListener(tableName, true, adapter);
	}
}
