package com.zoho.reports.framework.query;

import com.zoho.bi.serverframework.db.query.QueryType;

import java.util.List;

/**
 * Runs the queries that a database host is handed, such as the clean-up statements of deleted
 * data, on the server's own database.
 */
public class RptDBConnectionHandler
{
	public void handleQueries(String hostName, QueryType queryType, List<String> queries) throws Exception
	{
		for (String sql : queries)
		{
			if (queryType == QueryType.UPDATE)
			{
				SQLQueryAPI.executeUpdate(sql, SQLQueryAPI.getJbossDBAdapter());
			}
			else
			{
				SQLQueryAPI.execute(sql, SQLQueryAPI.getJbossDBAdapter());
			}
		}
	}
}
