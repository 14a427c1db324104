package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A user's entry for a connector service that paid plans have: the plans that keep it are named by
 * the setting connector.&lt;service&gt;.enabled.plans, and a downgrade to any other plan expires
 * the user's connectors of the service.
 */
public class ZRConnectorService extends ConnectorAddOn
{
	public ZRConnectorService(ZDBRequest req, long zuId, String service)
	{
		super(zuId, req, service);
	}

	/** Expires the connectors and returns them with their dependent views, or null when the plan keeps the service. */
	@Override
	public ArrayList<ConnectorUtil.ConnDetsHolder> handleDowngrade(String fromPlanName, String toPlanName) throws Exception
	{
		String plans = ZDBGlobalSettings.get("connector." + service + ".enabled.plans", "");
		if (ZDBGeneralUtil.containsElementIgnoreCase(Arrays.asList(plans.split("\\s*,\\s*")), toPlanName))
		{
			return null;
		}
		return super.handleDowngrade(fromPlanName, toPlanName);
	}
}
