package com.zoho.reports.connector.zohopeople;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorDBInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the People connectors share. */
public class ZRZPeopleCommonInfo extends ConnectorCommonInfo
{
	private static final String[] SYNC_SCH_DETAILS = {"ZPeopleSyncSchTask", ZRZPeopleSyncSchTask.class.getName(), "ZPEOPLESYNCCONNDBID"};
	private static final String[] SYNCNOW_SCH_DETAILS = {"ZPeopleSyncSchTask", ZRZPeopleSyncSchTask.class.getName(), "ZPEOPLESYNCNOWCONNDBID"};
	private static final ZRZPeopleCommonInfo INSTANCE = new ZRZPeopleCommonInfo();

	private ZRZPeopleCommonInfo()
	{
		super(ConnectorService.ZOHOPEOPLE.getGroup());
	}

	public static ZRZPeopleCommonInfo getInstance()
	{
		return INSTANCE;
	}

	@Override
	public ConnectorDBInfo getConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		return new ZRZPeopleDBInfo(connectorDBInfoId, req);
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
