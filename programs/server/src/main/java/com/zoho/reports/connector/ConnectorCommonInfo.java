package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegConstants;
import com.adventnet.zoho.db.zserviceinteg.ZServiceIntegUtil;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the connectors of one service group share: their services, schedules, names, limits and
 * the modules they fetch. A service's modules are the tables of its template workspace, and a
 * module's fields the columns of that table.
 */
public abstract class ConnectorCommonInfo implements ConnectorConstants
{
	protected final String group;
	private Map<String, ArrayList<String>> modFieldsMap;

	protected ConnectorCommonInfo(String group)
	{
		this.group = group;
	}

	public String getGroup()
	{
		return group;
	}

	/** The services of this group, in the order ConnectorService lists them. */
	public List<String> getServiceList()
	{
		List<String> services = new ArrayList<>();
		for (ConnectorService s : ConnectorService.values())
		{
			if (s.getGroup().equals(group))
			{
				services.add(s.getService());
			}
		}
		return services;
	}

	public abstract ConnectorDBInfo getConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception;

	/** Schedule details: task name, task class and the schedule variable that holds the connector id. */
	public abstract String[] getInitialFetchSchDetails();

	public abstract String[] getSyncFetchSchDetails();

	public abstract String[] getSyncNowSchDetails();

	public abstract String getDisplayName(ZDBRequest req, String service);

	public String getClientNameMsg(ZDBRequest req)
	{
		return getDisplayName(req, getServiceList().get(0));
	}

	public String getConnectorAddOnName(String service)
	{
		return ZDBGlobalSettings.get("connector." + service + ".addon.name", group);
	}

	public long getConnectorPlanID(String service)
	{
		return Long.parseLong(ZDBGlobalSettings.get("connector." + service + ".addon.planid", "-1"));
	}

	/** The setting that holds the service's template workspace. */
	public String getTemplateDBIdKey(String service)
	{
		return "connector." + service + ".template.dbid";
	}

	/** The workspace whose tables and views a new connector of the service copies; -1 when none is set. */
	public long getTemplateId(String service)
	{
		return Long.parseLong(ZDBGlobalSettings.get(getTemplateDBIdKey(service), "-1"));
	}

	/** The service's modules as its defaults file describes them (see JSONDefaultLoader), typed as the caller reads them. */
	@SuppressWarnings("unchecked")
	public <T extends JSONDefaultLoader.ConnectorModule> LinkedHashMap<String, T> getModuleDetails(String service) throws Exception
	{
		return (LinkedHashMap<String, T>) new JSONDefaultLoader(group, service).getModuleDetails();
	}

	/** Each module of the service with its fields. */
	public LinkedHashMap<String, LinkedHashMap<String, JSONDefaultLoader.Field>> getModVsFldDet(String service) throws Exception
	{
		return new JSONDefaultLoader(group, service).getModVsFldDet();
	}

	public boolean enableAccessKeyEdit()
	{
		return true;
	}

	public boolean isEnabled(ZDBRequest req, String service) throws Exception
	{
		return Boolean.parseBoolean(ZDBGlobalSettings.get("connector." + service + ".enabled", "true"));
	}

	public boolean isBeta(String service)
	{
		return Boolean.parseBoolean(ZDBGlobalSettings.get("connector." + service + ".beta", "false"));
	}

	/** Whether syncs of the user's connectors of the service are switched off. */
	public boolean isSyncDisable(long zuid, String service)
	{
		return ZDBGlobalSettings.isNewImplmn(zuid, "connector." + service + ".sync.disable");
	}

	/** The schedule choices offered: label to minutes between syncs. */
	public LinkedHashMap<String, String> getSchOptions(ZDBRequest req, boolean qaMode, String service)
	{
		LinkedHashMap<String, String> options = new LinkedHashMap<>();
		if (qaMode)
		{
			options.put("15_Minutes", "15");
		}
		options.put("3_Hours", "180");
		options.put("6_Hours", "360");
		options.put("12_Hours", "720");
		options.put("24_Hours", "1440");
		return options;
	}

	public String getHelpLink(ZDBRequest req, String service)
	{
		return I18NAPI.getValForRequest(req, "zrpt.links.js." + service + "integhelp");
	}

	public String getConsumerKeyPropName(String service)
	{
		return service + ".client.id";
	}

	public String getConsumerSecretPropName(String service)
	{
		return service + ".client.secret";
	}

	public String getDevloperTokenPropName(String service)
	{
		return service + ".developer.token";
	}

	public String getConsumerKey(String service) throws Exception
	{
		return ZDBGlobalSettings.get(getConsumerKeyPropName(service));
	}

	public String getConsumerSecret(String service) throws Exception
	{
		return ZDBGlobalSettings.get(getConsumerSecretPropName(service));
	}

	/** Failed syncs in a row: from the minimum on the user is told, at the warning count warned, at the maximum the sync stops. */
	public int getMinFailureCount(String service)
	{
		return Integer.parseInt(ZDBGlobalSettings.get("connector." + service + ".min.failure.count", "1"));
	}

	public int getWarningFailureCount(String service)
	{
		return Integer.parseInt(ZDBGlobalSettings.get("connector." + service + ".warning.failure.count", "5"));
	}

	public int getMaxFailureCnt(String service)
	{
		return Integer.parseInt(ZDBGlobalSettings.get("connector." + service + ".max.failure.count", "10"));
	}

	/** How many syncs a user may start by hand between two scheduled syncs. */
	public int getMaxSyncNowCount(String service)
	{
		return Integer.parseInt(ZDBGlobalSettings.get("connector." + service + ".syncnow.count", "5"));
	}

	/** The page a service sends the user back to after signing in to it. */
	public String getRedirectURL(ZDBRequest req)
	{
		return req.getServerURL() + req.getReportsContextName() + "/connector/" + group.toLowerCase(java.util.Locale.ENGLISH) + "/redirect";
	}

	/** How many accounts (users, pages, ...) of the service one connector may follow; null for no limit (setting connector.GROUP.max.subentities). */
	public Integer maxSubEntitiesAllowed(ZDBRequest req) throws Exception
	{
		String max = ZDBGlobalSettings.get("connector." + group + ".max.subentities", "");
		return max.isEmpty() ? null : Integer.valueOf(max);
	}

	/** What the sign-in page of the service needs: the client id, the page to come back to and the service's authorisation URL (setting connector.SERVICE.auth.url). */
	public JSONObject getAuthDetails(ZDBRequest req, String service, Long connDBInfoId) throws Exception
	{
		JSONObject auth = new JSONObject();
		auth.put("service", service);
		auth.put("client_id", getConsumerKey(service) == null ? "" : getConsumerKey(service));
		auth.put("redirect_url", getRedirectURL(req));
		auth.put("auth_url", ZDBGlobalSettings.get("connector." + service + ".auth.url", ""));
		return auth;
	}

	/** Exchanges the code the service gave (request parameter CODE) for its tokens at the service's token URL (setting connector.SERVICE.token.url). */
	public JSONObject getTokenFromCode(ZDBRequest req, String service) throws Exception
	{
		TargetURL post = new TargetURL(ZDBGlobalSettings.get("connector." + service + ".token.url", ""), TargetURL.Method.POST);
		post.addParam("grant_type", "authorization_code", false, false, true);
		post.addParam("code", req.getRequiredParam("CODE"), true, false, true);
		post.addParam("client_id", getConsumerKey(service), false, false, true);
		post.addParam("client_secret", getConsumerSecret(service), true, false, true);
		post.addParam("redirect_uri", getRedirectURL(req), false, false, true);
		if (post.execute() != 200)
		{
			throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null);
		}
		return post.getResponseAsJSONObject();
	}

	/** The accounts of the service that the token (request parameter TOKEN) reaches, matching queryStr, from the service's URL for them (setting connector.SERVICE.orgs.url). */
	public JSONObject getOrgDetails(ZDBRequest req, String service, Long dbId, Long connDBInfoId, String queryStr) throws Exception
	{
		TargetURL get = new TargetURL(ZDBGlobalSettings.get("connector." + service + ".orgs.url", ""), TargetURL.Method.GET);
		get.addHeader("Authorization", "Bearer " + req.getRequiredParam("TOKEN"), true, false);
		if (queryStr != null && !queryStr.isEmpty())
		{
			get.addParam("q", queryStr, false, false, false);
		}
		if (get.execute() != 200)
		{
			throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null);
		}
		return get.getResponseAsJSONObject();
	}

	/** The user's entry for the service: not added, valid or expired (see ZServiceIntegConstants). */
	public int getUserStatus(ZDBRequest req, String service) throws Exception
	{
		return ZServiceIntegUtil.getZServiceStatus(service, req.getZUID());
	}

	/** Scheduled syncs run while the user's entry for the service is valid. */
	public boolean getPeriodicSyncAllowedForUser(ZDBRequest req, String service) throws Exception
	{
		return getUserStatus(req, service) == ZServiceIntegConstants.SERVICE_VALID;
	}

	/** Instant syncs need the service's add-on in the user's plan. */
	public boolean isInstantSyncAvl(ZDBRequest req, String service) throws Exception
	{
		long planId = getConnectorPlanID(service);
		return planId != -1 && ZDBPaymentAPI.isConnectorActive(req.getZUID(), req, planId);
	}

	/** Refuses a second setup of the service for the organisation orgId (named orgName). */
	public void checkIfUserCanSetup(ZDBRequest req, String service, Long dbId, String orgName, String orgId) throws Exception
	{
		ConnectorUtil.checkIfUserCanSetup(req, service, String.valueOf(dbId), orgName, orgId);
	}

	/** The service can be added to the workspace: it is enabled and not already there. */
	public boolean isEnabledInDB(ZDBRequest req, long dbId, String service) throws Exception
	{
		return isEnabled(req, service) && !ConnectorUtil.isConnPresentInDB(dbId, req, service);
	}

	/** Each module of the group's first service with its fields, read once: from its defaults file where that lists modules, else from the template workspace. */
	public synchronized Map<String, ArrayList<String>> getModFieldsMap()
	{
		if (modFieldsMap == null)
		{
			try
			{
				Map<String, ArrayList<String>> mods = new LinkedHashMap<>();
				for (Map.Entry<String, LinkedHashMap<String, JSONDefaultLoader.Field>> mod : getModVsFldDet(getServiceList().get(0)).entrySet())
				{
					mods.put(mod.getKey(), new ArrayList<>(mod.getValue().keySet()));
				}
				long templateId = mods.isEmpty() ? getTemplateId(getServiceList().get(0)) : -1;
				for (Map.Entry<String, Long> table : ConnectorUtil.getTableDisplayNameAndObjId(templateId).entrySet())
				{
					ArrayList<String> fields = new ArrayList<>();
					String sql = SQLQueryAPI.getSQLString("ZDBGetViewColumns", new Object[][] {{"VIEWID", table.getValue()}});
					for (Object[] col : SQLQueryAPI.getAsListOfArray(sql, null))
					{
						fields.add((String) col[2]);
					}
					mods.put(table.getKey(), fields);
				}
				modFieldsMap = mods;
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Modules of " + group + " could not be read from the template workspace", e);
			}
		}
		return modFieldsMap;
	}
}
