package com.zoho.reports.connector.servicenow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.TargetURL;

import org.json.JSONObject;

/** Calls to a ServiceNow instance: its table API and its OAuth token endpoint. */
public class SNowUtil
{
	/**
	 * The rows of a table of the instance, read with the given sysparm_* parameters. Returns
	 * {"status": HTTP status, "response": the instance's answer, {"result": [...]} when it succeeds}.
	 * Throws SNOW_ACCESS_DENIED when the instance refuses the token.
	 */
	public static JSONObject getData(String instance, String accessToken, String table, JSONObject params) throws Exception
	{
		TargetURL get = new TargetURL(instance + "/api/now/table/" + table, TargetURL.Method.GET);
		get.addHeader("Authorization", "Bearer " + accessToken, true, false);
		get.addHeader("Accept", "application/json", false, false);
		if (params != null)
		{
			for (String name : params.keySet())
			{
				get.addParam(name, String.valueOf(params.get(name)), false, false, false);
			}
		}
		int status = get.execute();
		if (status == 401 || status == 403)
		{
			throw new ZDBException(SNowErrorCodes.SNOW_ACCESS_DENIED, null, null);
		}
		String body = get.getResponseAsString();
		JSONObject result = new JSONObject();
		result.put("status", status);
		result.put("response", body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
		return result;
	}

	/** A new access token for the refresh token: {token, time it expires in millis}. */
	static Object[] refreshAccessToken(String instance, String refreshToken) throws Exception
	{
		String service = ConnectorService.SNOW.getService();
		TargetURL post = new TargetURL(instance + "/oauth_token.do", TargetURL.Method.POST);
		post.addParam("grant_type", "refresh_token", false, false, true);
		post.addParam("client_id", ZDBGlobalSettings.get(service + ".client.id"), true, false, true);
		post.addParam("client_secret", ZDBGlobalSettings.get(service + ".client.secret"), true, false, true);
		post.addParam("refresh_token", refreshToken, true, false, true);
		int status = post.execute();
		if (status != 200)
		{
			throw new ZDBException(SNowErrorCodes.SNOW_ACCESS_DENIED, null, null);
		}
		JSONObject token = post.getResponseAsJSONObject();
		long expiresAt = System.currentTimeMillis() + token.optLong("expires_in", 1800) * 1000L;
		return new Object[] {token.getString("access_token"), expiresAt};
	}

	static void storeAccessToken(long connDBInfoId, String accessToken, long expiresAt) throws Exception
	{
		UpdateQueryImpl update = new UpdateQueryImpl("SNowDBInfo");
		update.setUpdateColumn("ACCESSTOKEN", accessToken);
		update.setUpdateColumn("EXPIRESAT", expiresAt);
		update.setCriteria(new Criteria(Column.getColumn("SNowDBInfo", "CONNDBINFOID"), connDBInfoId, QueryConstants.EQUAL));
		DataAccess.update(update);
	}
}
