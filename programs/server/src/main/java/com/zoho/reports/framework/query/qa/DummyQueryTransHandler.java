package com.zoho.reports.framework.query.qa;

import com.zoho.bi.serverframework.db.Adapter;
import com.zoho.bi.serverframework.db.query.txn.TransactionHandler;

import java.sql.Connection;

/** Connections of the test adapter: a new one for each statement, closed when it is handed back; no transaction is joined. */
public class DummyQueryTransHandler implements TransactionHandler
{
	public static final DummyQueryTransHandler INST = new DummyQueryTransHandler();

	private DummyQueryTransHandler()
	{
	}

	@Override
	public Connection getConnection(Adapter adapter) throws Exception
	{
		return adapter.getConnection();
	}

	@Override
	public void release(Adapter adapter, Connection connection) throws Exception
	{
		if (connection != null)
		{
			connection.close();
		}
	}
}
