package com.zoho.reports.connector.zprojects;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorDBInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Projects connectors share. */
public class ZRZProjectsCommonInfo extends ConnectorCommonInfo
{
	private static final String[] SYNC_SCH_DETAILS = {"ZProjectsSyncSchTask", ZRZProjectsSyncSchTask.class.getName(), "ZPROJECTSSYNCCONNDBID"};
	private static final String[] SYNCNOW_SCH_DETAILS = {"ZProjectsSyncSchTask", ZRZProjectsSyncSchTask.class.getName(), "ZPROJECTSSYNCNOWCONNDBID"};
	private static final ZRZProjectsCommonInfo INSTANCE = new ZRZProjectsCommonInfo();

	private ZRZProjectsCommonInfo()
	{
		super(ConnectorService.ZP.getGroup());
	}

	public static ZRZProjectsCommonInfo getInstance()
	{
		return INSTANCE;
	}

	@Override
	public ConnectorDBInfo getConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		return new ZRZProjectsDBInfo(connectorDBInfoId, req);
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
