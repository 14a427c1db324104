package com.zoho.reports.integ;

import com.zoho.bi.serverframework.db.query.monitor.QueryEnvironment;

/** The report server's query settings, handed to SQLQueryAPI at start: whether every query is logged. */
public class RptQueryEnv implements QueryEnvironment
{
	private final boolean logQueries;

	public RptQueryEnv(boolean logQueries)
	{
		this.logQueries = logQueries;
	}

	public boolean isLogQueries()
	{
		return logQueries;
	}
}
