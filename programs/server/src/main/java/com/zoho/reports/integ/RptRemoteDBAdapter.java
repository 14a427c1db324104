package com.zoho.reports.integ;

import com.adventnet.zoho.db.rdb.RemoteDBAPI;

import java.sql.Connection;

/** Adapter for a query on the user's own database server that a database is connected to. */
public class RptRemoteDBAdapter extends RptSQLAdapter
{
	private static final long serialVersionUID = 1L;

	private final Long dbId;

	public RptRemoteDBAdapter(Long dbId)
	{
		super(dbId);
		this.dbId = dbId;
	}

	@Override
	public Connection getConnection() throws Exception
	{
		return new RemoteDBAPI(RemoteDBAPI.getConnectionDetails(dbId)).getConnection();
	}
}
