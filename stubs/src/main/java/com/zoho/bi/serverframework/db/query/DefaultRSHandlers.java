// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.db.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

/** Ready-made result set handlers for SQLQueryAPI.executeQuery. */
public final class DefaultRSHandlers
{
	private DefaultRSHandlers()
	{
	}

	/** The rows as arrays, after a first array that holds the column labels. */
	public static class SQLSchemaResultSetHandler implements SQLQueryAPI.ResultSetHandler
	{
		@Override
		public Object handleResult(ResultSet rs, Object context) throws Exception
		{
			ResultSetMetaData meta = rs.getMetaData();
			int count = meta.getColumnCount();
			ArrayList<Object[]> rows = new ArrayList<>();
			Object[] labels = new Object[count];
			for (int i = 0; i < count; i++)
			{
				labels[i] = meta.getColumnLabel(i + 1);
			}
			rows.add(labels);
			while (rs.next())
			{
				Object[] row = new Object[count];
				for (int i = 0; i < count; i++)
				{
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			return rows;
		}
	}
}
