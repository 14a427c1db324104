// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.db;

import com.zoho.bi.serverframework.db.query.monitor.QueryEnvironment;
import com.zoho.bi.serverframework.db.query.txn.TransactionHandler;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Where a query runs: SQLQueryAPI asks the adapter for a connection, lets it rewrite the SQL and
 * map driver errors, and joins the transaction that its option asks for.
 */
public interface Adapter
{
	String getModuleName();

	Connection getConnection() throws Exception;

	void finished();

	void handleException(SQLException ex, String sql) throws Exception;

	TransactionOption getTransactionOption();

	boolean isKillable();

	Long getMaxTime();

	boolean isKillViaMonitor();

	TransactionHandler getTransactionHandler();

	String getConvertedSql(String sql) throws Exception;

	QueryEnvironment getQueryEnvironment();

	void setActualTimeTaken(double timeTaken);

	double getActualTimeTaken();

	String getConnIdQry() throws Exception;

	Adapter getMetaActionsAdapter() throws Exception;

	void killConnection(String connId, String hostName) throws Exception;

	ArrayList<Object[]> getFullProcesslist() throws Exception;

	Integer getFetchSize();
}
