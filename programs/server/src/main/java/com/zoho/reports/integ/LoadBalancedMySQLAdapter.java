package com.zoho.reports.integ;

import java.util.ArrayList;

/**
 * Adapter for a data query of a database over the given tables, on behalf of a user; the query is
 * a data query, so an on-premise build runs it on the data server.
 */
public class LoadBalancedMySQLAdapter extends RptSQLAdapter
{
	private static final long serialVersionUID = 1L;

	private final long dbId;
	private final long zuid;
	private final ArrayList<Long> dependentObjIds;

	public LoadBalancedMySQLAdapter(long dbId, long zuid, ArrayList<Long> dependentObjIds, boolean killableQuery, String killMessage, long maxTime, String moduleName)
	{
		super(dbId, killableQuery, killMessage, maxTime, moduleName);
		this.dbId = dbId;
		this.zuid = zuid;
		this.dependentObjIds = dependentObjIds;
		this.isDataQuery = true;
	}

}
