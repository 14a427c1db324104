package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegConstants;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's entry for a connector service, which the user's plan allows or not: added when the
 * user sets the service up, expired with the connectors when the plan no longer has it, and
 * valid again on an upgrade.
 */
public class ConnectorAddOn
{
	protected final long zuId;
	protected final ZDBRequest req;
	protected final String service;

	public ConnectorAddOn(ZDBRequest req, String service)
	{
		this(req.getZUID(), req, service);
	}

	public ConnectorAddOn(long zuId, ZDBRequest req, String service)
	{
		this.zuId = zuId;
		this.req = req;
		this.service = service;
	}

	/** Marks the service valid for the user, adding the entry when there is none. */
	public void addService() throws Exception
	{
		if (ZServiceIntegUtil.getZServiceStatus(service, zuId) == ZServiceIntegConstants.SERVICE_NOT_ADDED)
		{
			ZServiceIntegUtil.addZServiceEntry(zuId, service, ZServiceIntegConstants.SERVICE_VALID, null);
		}
		else
		{
			ZServiceIntegUtil.updateZServiceStatus(zuId, service, ZServiceIntegConstants.SERVICE_VALID);
		}
	}

	/** Adds the service for a paying user; a free user first gets the trial of the plan that has it. */
	public void addServiceForPaidPlans() throws Exception
	{
		String planName = ZDBPaymentCache.getPlanName(ZDBPaymentAPI.getUserPlanId(zuId, req));
		ZServiceIntegUtil.addConnServiceEntryForNotAllowedPlans(planName, req, service);
	}

	/** On a downgrade the user's connectors of the service expire; returns them with their dependent views. */
	public ArrayList<ConnectorUtil.ConnDetsHolder> handleDowngrade(String fromPlanName, String toPlanName) throws Exception
	{
		List<Long> connectors = ConnectorUtil.getConnectorsForUser(zuId, service, ConnectorConstants.CONN_NOT_DELETED);
		return ZServiceIntegUtil.updateConnEntry(req, zuId, ZServiceIntegConstants.SERVICE_EXPIRED, service, connectors);
	}

	/** On an upgrade the user's expired connectors of the service run again. */
	public ArrayList<ConnectorUtil.ConnDetsHolder> handleUpgrade(String fromPlanName, String toPlanName, boolean isTrial) throws Exception
	{
		List<Long> connectors = ConnectorUtil.getConnectorsForUser(zuId, service, ZServiceIntegConstants.SERVICE_EXPIRED);
		return ZServiceIntegUtil.updateConnEntry(req, zuId, ZServiceIntegConstants.SERVICE_VALID, service, connectors);
	}
}
