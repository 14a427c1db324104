package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.zserviceinteg.ZRGAnalyticsService;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegConstants;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegUtil;
import com.adventnet.zoho.payments.UserAddOnConfig;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBTrialUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What a plan change or an add-on change does to the user's connector services. Entries are
 * collected while the plan and add-ons are written, then applied together in the user's service
 * org by storeInUserNamespace: a plan downgrade expires the services the new plan does not allow
 * (connector.&lt;service&gt;.enabled.plans; a service with no such setting is left alone), an
 * upgrade to a plan that allows them makes them valid again; a connector add-on
 * bought enables its service, one cancelled expires it, and one still held keeps its service valid
 * whatever the plan did.
 */
public class ConnectorPricing
{
	private static final Logger LOGGER = Logger.getLogger(ConnectorPricing.class.getName());

	/** Connector add-on plan ids and the service each one pays for. */
	private static final Map<Long, String> ADDON_PLANID_VS_SERVICE = new HashMap<>();

	static
	{
		ADDON_PLANID_VS_SERVICE.put(ZDBPricingConstants.RECRUIT_CONNECTOR_PID, ConnectorService.RECRUIT.getService());
		ADDON_PLANID_VS_SERVICE.put(ZDBPricingConstants.ZOHO_RECRUIT_CONNECTOR_PID, ConnectorService.RECRUIT.getService());
		ADDON_PLANID_VS_SERVICE.put(ZDBPricingConstants.PROJECTS_CONNECTOR_PID, ConnectorService.ZP.getService());
		ADDON_PLANID_VS_SERVICE.put(ZDBPricingConstants.BUGTRACKER_CONNECTOR_PID, ConnectorService.BT.getService());
		ADDON_PLANID_VS_SERVICE.put(ZDBPricingConstants.GANALYTICS_CONNECTOR_PID, ConnectorService.GA.getService());
		ADDON_PLANID_VS_SERVICE.put(ZDBPricingConstants.ZENDESK_CONNECTOR_PID, ConnectorService.ZENDESK.getService());
		ADDON_PLANID_VS_SERVICE.put(ZDBPricingConstants.QUICK_BOOKS_CONNECTOR_PID, ConnectorService.QUICKBOOKS.getService());
		ADDON_PLANID_VS_SERVICE.put(ZDBPricingConstants.ZOHO_BOOKS_CONNECTOR_PID, ConnectorService.ZBOOKS.getService());
		ADDON_PLANID_VS_SERVICE.put(ZDBPricingConstants.MCHIMP_CONNECTOR_PID, ConnectorService.MCHIMP.getService());
		ADDON_PLANID_VS_SERVICE.put(ZDBPricingConstants.XERO_CONNECTOR_PID, ConnectorService.XERO.getService());
		ADDON_PLANID_VS_SERVICE.put(ZDBPricingConstants.OPM_CONNECTOR_PID, ConnectorService.OPM.getService());
		ADDON_PLANID_VS_SERVICE.put(ZDBPricingConstants.APM_CONNECTOR_PID, ConnectorService.APM.getService());
		ADDON_PLANID_VS_SERVICE.put(ZDBPricingConstants.SNOW_CONNECTOR_PID, ConnectorService.SNOW.getService());
	}

	private final ZDBRequest req;
	private final long zuId;
	private final String fromPlan;
	private final String toPlan;
	private final String userProfileId;
	private final boolean isAddOn;

	private boolean isDowngrade;
	private long targetPlanId;

	private long addOnPlanId;
	private int quantity;
	private int existingQty;
	private boolean isRecheck;

	/** A change of the user's plan from fromPlan to toPlan. */
	public ConnectorPricing(ZDBRequest req, long zuId, String fromPlan, String toPlan, boolean isDowngrade, boolean isAddOn, String userProfileId, long targetPlanId)
	{
		this.req = req;
		this.zuId = zuId;
		this.fromPlan = fromPlan;
		this.toPlan = toPlan;
		this.isDowngrade = isDowngrade;
		this.isAddOn = isAddOn;
		this.userProfileId = userProfileId;
		this.targetPlanId = targetPlanId;
	}

	/**
	 * A change of an add-on from existingQty to quantity. A recheck entry is made for every add-on
	 * of the purchase, changed or not: it restores a service that the add-on still pays for.
	 */
	public ConnectorPricing(ZDBRequest req, long zuId, long addOnPlanId, String fromPlan, String toPlan, int quantity, int existingQty,
			HashMap<Long, UserAddOnConfig> addOnPlanIdMap, boolean isAddOn, boolean isRecheck, String userProfileId)
	{
		this.req = req;
		this.zuId = zuId;
		this.addOnPlanId = addOnPlanId;
		this.fromPlan = fromPlan;
		this.toPlan = toPlan;
		this.quantity = quantity;
		this.existingQty = existingQty;
		this.isAddOn = isAddOn;
		this.isRecheck = isRecheck;
		this.userProfileId = userProfileId;
	}

	/** Applies the entries in order, in the user's service org. */
	public static void storeInUserNamespace(long zuId, List<ConnectorPricing> entries) throws Exception
	{
		if (entries == null || entries.isEmpty())
		{
			return;
		}
		Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
		try
		{
			Long soId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId);
			APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(soId.toString());
			for (ConnectorPricing entry : entries)
			{
				ArrayList<ConnectorUtil.ConnDetsHolder> changed = entry.isAddOn ? entry.applyAddOnChange() : entry.applyPlanChange();
				if (changed != null && !changed.isEmpty())
				{
					LOGGER.log(Level.INFO, "ConnectorPricing: {0} connectors changed for user {1} ({2} to {3})", new Object[]{changed.size(), zuId, entry.fromPlan, entry.toPlan});
				}
			}
		}
		finally
		{
			APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
		}
	}

	private ArrayList<ConnectorUtil.ConnDetsHolder> applyPlanChange() throws Exception
	{
		ArrayList<ConnectorUtil.ConnDetsHolder> changed = new ArrayList<>();
		boolean isTrial = ZDBTrialUser.isTrialUser(zuId, req);
		for (Map.Entry<String, Integer> service : ZServiceIntegUtil.getAllZServicesStatusMap(zuId).entrySet())
		{
			String name = service.getKey();
			int status = service.getValue();
			if (!isGovernedByPlan(name))
			{
				continue;
			}
			ConnectorAddOn addOn = getConnectorAddOn(name);
			if (isDowngrade && status == ZServiceIntegConstants.SERVICE_VALID && !isAllowedInPlan(name, toPlan))
			{
				addAll(changed, addOn.handleDowngrade(fromPlan, toPlan));
			}
			else if (!isDowngrade && status == ZServiceIntegConstants.SERVICE_EXPIRED && isAllowedInPlan(name, toPlan))
			{
				addAll(changed, addOn.handleUpgrade(fromPlan, toPlan, isTrial));
			}
		}
		return changed;
	}

	private ArrayList<ConnectorUtil.ConnDetsHolder> applyAddOnChange() throws Exception
	{
		String service = ADDON_PLANID_VS_SERVICE.get(addOnPlanId);
		if (service == null)
		{
			return null;
		}
		ConnectorAddOn addOn = getConnectorAddOn(service);
		int status = ZServiceIntegUtil.getZServiceStatus(service, zuId);
		if (quantity > 0)
		{
			if (status == ZServiceIntegConstants.SERVICE_EXPIRED)
			{
				return addOn.handleUpgrade(fromPlan, toPlan, ZDBTrialUser.isTrialUser(zuId, req));
			}
			if (status == ZServiceIntegConstants.SERVICE_NOT_ADDED && !isRecheck)
			{
				addOn.addService();
			}
			return null;
		}
		if (!isRecheck && existingQty > 0 && status == ZServiceIntegConstants.SERVICE_VALID && !isAllowedInPlan(service, toPlan))
		{
			return addOn.handleDowngrade(fromPlan, toPlan);
		}
		return null;
	}

	private ConnectorAddOn getConnectorAddOn(String service) throws Exception
	{
		if (ConnectorService.GA.getService().equals(service))
		{
			return new ZRGAnalyticsService(req, zuId);
		}
		return new ConnectorAddOn(zuId, req, service);
	}

	/** Whether a setting names the plans that have the service. */
	private static boolean isGovernedByPlan(String service)
	{
		return !ZDBGlobalSettings.get("connector." + service + ".enabled.plans", "").trim().isEmpty();
	}

	/** Whether the plan is one of those that the setting names for the service. */
	private static boolean isAllowedInPlan(String service, String planName)
	{
		List<String> plans = Arrays.asList(ZDBGlobalSettings.get("connector." + service + ".enabled.plans", "").split("\\s*,\\s*"));
		return planName != null && ZDBGeneralUtil.containsElementIgnoreCase(plans, planName);
	}

	private static void addAll(ArrayList<ConnectorUtil.ConnDetsHolder> to, ArrayList<ConnectorUtil.ConnDetsHolder> from)
	{
		if (from != null)
		{
			to.addAll(from);
		}
	}
}
