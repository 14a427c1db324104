package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** What the connectors of a group whose service pushes the data share (one instance per group). */
public class PushConnectorCommonInfo extends ConnectorCommonInfo
{
	private static final Map<String, PushConnectorCommonInfo> INSTANCES = new ConcurrentHashMap<>();
	private final String[] syncSchDetails;
	private final String[] syncNowSchDetails;

	private PushConnectorCommonInfo(String group)
	{
		super(group);
		syncSchDetails = new String[] {"PushConnectorSyncSchTask", PushConnectorSyncSchTask.class.getName(), "PUSHSYNCCONNDBID"};
		syncNowSchDetails = new String[] {"PushConnectorSyncSchTask", PushConnectorSyncSchTask.class.getName(), "PUSHSYNCNOWCONNDBID"};
	}

	public static PushConnectorCommonInfo getInstance(String group)
	{
		return INSTANCES.computeIfAbsent(group, PushConnectorCommonInfo::new);
	}

	@Override
	public ConnectorDBInfo getConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		return new PushConnectorDBInfo(connectorDBInfoId, req);
	}

	/** The first fetch runs as a sync now (a schedule of its own: the daily sync's, set at setup, would replace it). */
	@Override
	public String[] getInitialFetchSchDetails()
	{
		return syncNowSchDetails;
	}

	@Override
	public String[] getSyncFetchSchDetails()
	{
		return syncSchDetails;
	}

	@Override
	public String[] getSyncNowSchDetails()
	{
		return syncNowSchDetails;
	}

	@Override
	public String getDisplayName(ZDBRequest req, String service)
	{
		return I18NAPI.getValForRequest(req, "zrpt.connector." + service);
	}
}
