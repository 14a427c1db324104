// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.db;

import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.monitor.QueryEnvironment;
import com.zoho.bi.serverframework.db.query.txn.SFWTransactionHandler;
import com.zoho.bi.serverframework.db.query.txn.TransactionHandler;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;

import java.util.ArrayList;

/**
 * Common adapter state: kill settings, module name and transaction option. Subclasses give the
 * connection and the error mapping. The process list and kill statements are PostgreSQL's.
 */
public abstract class AbstractAdapter implements Adapter
{
	protected boolean isKillableQry;
	protected String killMessage;
	protected long maxTime;
	protected String moduleName;
	protected TransactionOption txnOpt = TransactionOption.TXN_OPTIONAL;
	private double actualTimeTaken;

	protected AbstractAdapter(boolean killableQuery, String killMessage, long maxTime, String moduleName)
	{
		this.isKillableQry = killableQuery;
		this.killMessage = killMessage;
		this.maxTime = maxTime;
		this.moduleName = moduleName;
	}

	protected AbstractAdapter()
	{
		this(false, null, -1L, null);
	}

	@Override
	public String getModuleName()
	{
		return moduleName;
	}

	@Override
	public void finished()
	{
	}

	@Override
	public TransactionOption getTransactionOption()
	{
		return txnOpt;
	}

	@Override
	public boolean isKillable()
	{
		return isKillableQry && maxTime > 0;
	}

	@Override
	public Long getMaxTime()
	{
		return maxTime;
	}

	@Override
	public boolean isKillViaMonitor()
	{
		return false;
	}

	@Override
	public TransactionHandler getTransactionHandler()
	{
		return SFWTransactionHandler.getInstance();
	}

	@Override
	public String getConvertedSql(String sql) throws Exception
	{
		return sql;
	}

	@Override
	public QueryEnvironment getQueryEnvironment()
	{
		return null;
	}

	@Override
	public void setActualTimeTaken(double timeTaken)
	{
		this.actualTimeTaken = timeTaken;
	}

	@Override
	public double getActualTimeTaken()
	{
		return actualTimeTaken;
	}

	@Override
	public String getConnIdQry() throws Exception
	{
		return "select pg_backend_pid(), inet_server_addr(), current_database()";
	}

	@Override
	public Adapter getMetaActionsAdapter() throws Exception
	{
		return this;
	}

	@Override
	public void killConnection(String connId, String hostName) throws Exception
	{
		SQLQueryAPI.execute("select pg_cancel_backend(" + Long.parseLong(connId.trim()) + ")", getMetaActionsAdapter(), false);
	}

	@Override
	public ArrayList<Object[]> getFullProcesslist() throws Exception
	{
		return SQLQueryAPI.getAsListOfArray("select pid, usename, client_addr, datname, state, query_start, query from pg_stat_activity", getMetaActionsAdapter());
	}

	@Override
	public Integer getFetchSize()
	{
		return null;
	}
}
