// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.db.query.txn;

import com.zoho.bi.serverframework.db.Adapter;

import java.sql.Connection;

/**
 * Gives SQLQueryAPI the connection a statement runs on: the running transaction's own one when the
 * adapter's transaction option joins it, else a fresh connection.
 */
public interface TransactionHandler
{
	/** Called once the transaction it was added to has ended, committed or rolled back. */
	interface TransactionEndListener
	{
		void execute(boolean committed, Object callBackData) throws Exception;
	}

	Connection getConnection(Adapter adapter) throws Exception;

	/** Hands back a connection that getConnection gave: a transaction's stays open, any other is closed. */
	void release(Adapter adapter, Connection connection) throws Exception;
}
