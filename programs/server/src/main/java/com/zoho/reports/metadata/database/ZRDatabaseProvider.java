package com.zoho.reports.metadata.database;

import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.LinkedHashSet;
import java.util.Set;

/** Reads a workspace's metadata as it is stored now. */
public class ZRDatabaseProvider
{
	public static ZRDBViews getDBViews(Long dbId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetViewIdsOfDB", new Object[][] {{"DBID", dbId}});
		Set<Long> viewIds = new LinkedHashSet<>();
		for (Object id : SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(dbId)))
		{
			viewIds.add(((Number) id).longValue());
		}
		return new ZRDBViews(dbId, viewIds);
	}
}
