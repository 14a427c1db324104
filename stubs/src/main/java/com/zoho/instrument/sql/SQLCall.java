// Stand-in for the maker's instrumentation library.
package com.zoho.instrument.sql;

import com.zoho.instrument.Call;

/** An SQL call with its query. */
public class SQLCall extends Call
{
	private final String query;

	public SQLCall(String query, long duration)
	{
		super("SQ", duration);
		this.query = query;
	}

	public String getQuery()
	{
		return query;
	}
}
