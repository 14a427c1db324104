package com.zoho.reports.integ;

import com.adventnet.zoho.db.sas.DBServerIpCred;

import java.sql.Connection;

/** Adapter for a query on a given database server (a replica or a data node), reached with its own credentials. */
public class RptSlaveAdapter extends RptSQLAdapter
{
	private static final long serialVersionUID = 1L;

	public final DBServerIpCred credForGetConn;

	public RptSlaveAdapter(DBServerIpCred credForGetConn)
	{
		this(credForGetConn, false, null, -1L, null);
	}

	public RptSlaveAdapter(DBServerIpCred credForGetConn, boolean killableQuery, String killMessage, long maxTime, String moduleName)
	{
		super(null, killableQuery, killMessage, maxTime, moduleName);
		this.credForGetConn = credForGetConn;
	}

	@Override
	public Connection getConnection() throws Exception
	{
		return credForGetConn.getConnection();
	}
}
