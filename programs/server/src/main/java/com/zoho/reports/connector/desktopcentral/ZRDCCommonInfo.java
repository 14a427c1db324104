package com.zoho.reports.connector.desktopcentral;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorDBInfo;
import com.zoho.reports.connector.ConnectorService;

/** What the Desktop Central family of connectors (Desktop Central, Patch Manager Plus, Mobile Device Manager) shares. */
public class ZRDCCommonInfo extends ConnectorCommonInfo implements ZRDCConstants
{
	private static final String[] SYNC_SCH_DETAILS = {"DCSyncSchTask", ZRDCSyncSchTask.class.getName(), "DESKTOPCENTRALSYNCCONNDBID"};
	private static final String[] SYNCNOW_SCH_DETAILS = {"DCSyncSchTask", ZRDCSyncSchTask.class.getName(), "DESKTOPCENTRALSYNCNOWCONNDBID"};
	private static final ZRDCCommonInfo INSTANCE = new ZRDCCommonInfo();

	private ZRDCCommonInfo()
	{
		super(ConnectorService.DESKTOP_CENTRAL_OP.getGroup());
	}

	public static ZRDCCommonInfo getInstance()
	{
		return INSTANCE;
	}

	/** The server's address as the connector calls it: with a scheme (https when none is given) and without a closing slash. */
	public static String validateAddress(String address)
	{
		String a = address == null ? "" : address.trim();
		if (!a.matches("(?i)https?://.*"))
		{
			a = "https://" + a;
		}
		while (a.endsWith("/"))
		{
			a = a.substring(0, a.length() - 1);
		}
		return a;
	}

	@Override
	public ConnectorDBInfo getConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
	{
		return new ZRDCDBInfo(connectorDBInfoId, req);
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
