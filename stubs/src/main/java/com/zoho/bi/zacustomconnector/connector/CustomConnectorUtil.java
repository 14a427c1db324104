// Stand-in for the maker's custom connector framework (a plain stand-in: no custom connector is published on this installation, so every connector is a standard one).
package com.zoho.bi.zacustomconnector.connector;

import java.util.ArrayList;

/** Helpers for the connections of custom connectors to workspaces. */
public final class CustomConnectorUtil
{
	/** What is restored of a connection: its workspace, connection id and service. */
	public static class CustomConnectorDetsHolder
	{
		final Long dbId;
		final Long connDBInfoId;
		final String service;

		public CustomConnectorDetsHolder(Long dbId, Long connDBInfoId, String service)
		{
			this.dbId = dbId;
			this.connDBInfoId = connDBInfoId;
			this.service = service;
		}
	}

	private CustomConnectorUtil()
	{
	}

	/** Throws unless the connection belongs to the workspace; as no custom connector is published, no connection does. */
	public static void throwIfConnNotAssoToDB(Long connDBInfoId, Long dbId)
	{
		throw new IllegalArgumentException("No custom connector connection " + connDBInfoId + " in workspace " + dbId);
	}

	/** The owner of a connection; no custom connector connection exists to have one. */
	public static Long getZUIDFromConnDBInfoId(Long connDBInfoId)
	{
		throw new IllegalArgumentException("No custom connector connection " + connDBInfoId);
	}

	/** Schedules the restored connections again; with none published, there is none to schedule. */
	public static void restoreAllConnectors(Object request, ArrayList<CustomConnectorDetsHolder> restored)
	{
		if (!restored.isEmpty())
		{
			throw new IllegalArgumentException("No custom connector connection " + restored.get(0).connDBInfoId);
		}
	}
}
