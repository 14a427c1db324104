// Stand-in for the maker's store (billing) service.
package com.zoho.store.util;

import org.json.JSONObject;

/**
 * Requests to the store. The stand-in store answers unpaid: it holds no subscription or trial, so
 * it refuses each request with result "failure".
 */
public final class StoreAPI
{
	private StoreAPI()
	{
	}

	private static JSONObject refuse(String request)
	{
		return new JSONObject().put("result", "failure").put("message", request + " refused: the store holds no subscription");
	}

	public static JSONObject enableTrial(JSONObject details)
	{
		return refuse("enableTrial");
	}

	public static JSONObject cancelTrial(JSONObject details)
	{
		return refuse("cancelTrial");
	}

	public static JSONObject extendTrial(JSONObject details)
	{
		return refuse("extendTrial");
	}

	public static JSONObject changeOrg(String currentOrgId, String newOrgId, String serviceId)
	{
		return refuse("changeOrg");
	}

	public static JSONObject updateOrgDetails(String orgId, String serviceId, String primaryZuid, String orgName, String[] adminZuids)
	{
		return refuse("updateOrgDetails");
	}
}
