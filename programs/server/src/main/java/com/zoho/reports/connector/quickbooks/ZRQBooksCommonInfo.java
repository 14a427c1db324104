package com.zoho.reports.connector.quickbooks;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorDBInfo;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.PushConnectorSyncSchTask;

/** What the QuickBooks connectors share. */
public class ZRQBooksCommonInfo extends ConnectorCommonInfo
{
	private static final String[] SYNC_SCH_DETAILS = {"PushConnectorSyncSchTask", PushConnectorSyncSchTask.class.getName(), "PUSHSYNCCONNDBID"};
	private static final String[] SYNCNOW_SCH_DETAILS = {"PushConnectorSyncSchTask", PushConnectorSyncSchTask.class.getName(), "PUSHSYNCNOWCONNDBID"};
	private static final ZRQBooksCommonInfo INSTANCE = new ZRQBooksCommonInfo();

	private ZRQBooksCommonInfo()
	{
		super(ConnectorService.QUICKBOOKS.getGroup());
	}

	public static ZRQBooksCommonInfo getInstance()
	{
		return INSTANCE;
	}

	@Override
	public ConnectorDBInfo getConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		return new ZRQBooksDBInfo(connectorDBInfoId, req);
	}

	/** The first fetch runs as a sync now (a schedule of its own: the daily sync's, set at setup, would replace it). */
	@Override
	public String[] getInitialFetchSchDetails()
	{
		return SYNCNOW_SCH_DETAILS;
	}

	@Override
	public String[] getSyncFetchSchDetails()
	{
		return SYNC_SCH_DETAILS;
	}

	@Override
	public String[] getSyncNowSchDetails()
	{
		return SYNCNOW_SCH_DETAILS;
	}

	@Override
	public String getDisplayName(ZDBRequest req, String service)
	{
		return I18NAPI.getValForRequest(req, "zrpt.connector." + service);
	}
}
