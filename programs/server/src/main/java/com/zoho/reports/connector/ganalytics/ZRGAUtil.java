package com.zoho.reports.connector.ganalytics;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegConstants;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegUtil;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;

import java.util.Arrays;
import java.util.List;

/** The Google Analytics connector's plans, the gadgets server it signs in through, and its connectors of a user. */
public class ZRGAUtil
{
	/** The plans that keep Google Analytics connectors on a downgrade (setting connector.ga.enabled.plans, comma separated). */
	public static final List<String> DEFAULT_ENABLED_PLAN_LIST = Arrays.asList(ZDBGlobalSettings.get("connector.ga.enabled.plans", "").split("\\s*,\\s*"));

	public static String getGadgetsUrl()
	{
		return ZDBGlobalSettings.get("gadgets.server.url", "");
	}

	/** Gives the user of the address EMAIL (a request parameter) the Google Analytics connector. */
	public static void enableDBForEmail(ZDBRequest req) throws Exception
	{
		long zuid = ZDBZIDUtil.getZUIDFromEmailId(req.getRequiredParam("EMAIL"));
		String service = ConnectorService.GA.getService();
		if (ZServiceIntegUtil.getZServiceStatus(service, zuid) == ZServiceIntegConstants.SERVICE_NOT_ADDED)
		{
			ZServiceIntegUtil.addZServiceEntry(zuid, service, ZServiceIntegConstants.SERVICE_VALID, null);
		}
		else
		{
			ZServiceIntegUtil.updateZServiceStatus(zuid, service, ZServiceIntegConstants.SERVICE_VALID);
		}
	}

	/** The user's live Google Analytics connectors, which a downgrade stops. */
	public static List<Long> getConnToDowngrade(ZDBRequest req, long zuid) throws Exception
	{
		return ConnectorUtil.getConnectorsForUser(zuid, ConnectorService.GA.getService(), ConnectorConstants.CONN_NOT_DELETED);
	}
}
