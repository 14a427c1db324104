package com.zoho.reports.framework.query;


/** A running query's connection, as the slow query monitor tracks it until it ends or is killed. */
public class ConnectionDetails
{
	private final String connId;
	private final String hostName;
	private final Adapter adapter;
	private final Long dbMasterID;
	private final Long ownerZuid;
	private final Object sasCustomerId;
	private final String query;
	private final String dbSchema;
	private final long queryStartTime;
	private volatile boolean killed = false;

	public ConnectionDetails(String connId, String hostName, Adapter adapter, Long dbMasterID, Long ownerZuid, Object sasCustomerId, String query, String dbSchema)
	{
		this.connId = connId;
		this.hostName = hostName;
		this.adapter = adapter;
		this.dbMasterID = dbMasterID;
		this.ownerZuid = ownerZuid;
		this.sasCustomerId = sasCustomerId;
		this.query = query;
		this.dbSchema = dbSchema;
		this.queryStartTime = System.currentTimeMillis();
	}

	public String getConnId()
	{
		return connId;
	}

	public String getHostName()
	{
		return hostName;
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	public Long getdbMasterID()
	{
		return dbMasterID;
	}

	public Long getOwnerZuid()
	{
		return ownerZuid;
	}

	public Object getSasCustomerId()
	{
		return sasCustomerId;
	}

	public String getQuery()
	{
		return query;
	}

	public String getDBSchema()
	{
		return dbSchema;
	}

	public long getQueryStartTime()
	{
		return queryStartTime;
	}

	public boolean isKilled()
	{
		return killed;
	}

	public void toggleToKilledState()
	{
		killed = !killed;
	}
}
