package com.zoho.reports.connector.zohopeople;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.TargetURL;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Calls of the People connector to the People service, its tokens and its stored organization. */
public class ZRZPeopleUtil implements ZRZPeopleConstants
{
	private static final Logger LOGGER = Logger.getLogger(ZRZPeopleUtil.class.getName());

	/** The People service's name at the accounts server (setting connector.zohopeople.oauth.service). */
	public static String getZPeopleServiceName()
	{
		return ZDBGlobalSettings.get("connector.zohopeople.oauth.service", "ZohoPeople");
	}

	/** The user's refresh token for the scopes: the one given when there is one, else the stored or a newly issued one. */
	public static String getOAuthRefreshTokenForUser(ZDBRequest req, String clientId, String serviceName, String[] scopes, long zuid, String givenToken) throws Exception
	{
		return givenToken != null ? givenToken : ConnectorUtil.getOAuthRefreshTokenForUser(req, clientId, serviceName, scopes, zuid);
	}

	public static String getOneHourValidOAuthToken(ZDBRequest req, long zuid, String serviceName, String clientId, String refreshToken) throws Exception
	{
		return ConnectorUtil.getOneHourValidOAuthToken(req, zuid, serviceName, clientId, refreshToken);
	}

	/**
	 * The organization's id and name ({id, name}, the name as the request gives it in ORG_NAME,
	 * else the id), once the People service accepts the token for it.
	 */
	public static String[] getOrgDets(ZDBRequest req, String orgId, String accessToken) throws Exception
	{
		TargetURL get = new TargetURL(ZPEOPLE_API_URL + "/people/api/forms", TargetURL.Method.GET);
		get.addHeader("Authorization", "Zoho-oauthtoken " + accessToken, true, false);
		if (get.execute() != 200)
		{
			throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null);
		}
		return new String[] {orgId, req.getParam("ORG_NAME", orgId)};
	}

	/** Every record of the form, read in pages; each record is one row of its fields. */
	static JSONArray getFormRecords(String form, String accessToken) throws Exception
	{
		JSONArray rows = new JSONArray();
		for (int start = 1; ; start += RECORDS_PER_CALL)
		{
			TargetURL get = new TargetURL(ZPEOPLE_API_URL + "/people/api/forms/" + form + "/getRecords", TargetURL.Method.GET);
			get.addHeader("Authorization", "Zoho-oauthtoken " + accessToken, true, false);
			get.addParam("sIndex", String.valueOf(start), false, false, false);
			get.addParam("limit", String.valueOf(RECORDS_PER_CALL), false, false, false);
			if (get.execute() != 200)
			{
				throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null);
			}
			JSONObject response = get.getResponseAsJSONObject().getJSONObject("response");
			JSONArray result = response.optJSONArray("result");
			if (result == null || result.length() == 0)
			{
				return rows;
			}
			for (int i = 0; i < result.length(); i++)
			{
				JSONObject byId = result.getJSONObject(i);
				Iterator<String> ids = byId.keys();
				while (ids.hasNext())
				{
					String id = ids.next();
					JSONArray records = byId.getJSONArray(id);
					for (int r = 0; r < records.length(); r++)
					{
						rows.put(records.getJSONObject(r).put("recordId", id));
					}
				}
			}
			if (result.length() < RECORDS_PER_CALL)
			{
				return rows;
			}
		}
	}

	/** The People service tells of changed records: the connector syncs now (unless a fetch is running or the sync-now limit is reached, which is logged). */
	public static void handlePeopleNotify(ZDBRequest req, ZRZPeopleConnector conn) throws Exception
	{
		try
		{
			conn.syncNow(req);
		}
		catch (ZDBException e)
		{
			LOGGER.log(Level.INFO, "People notice for connector {0} not acted on: {1}", new Object[] {conn.dbInfo.getConnectorDBInfoId(), e.getMessage()});
		}
	}

	static void insertConnInfo(long connDBInfoId, String orgId, String orgName, String refreshToken) throws Exception
	{
		DataObject dobj = new WritableDataObject();
		Row row = new Row("ZRZPeopleConnInfo");
		row.set("CONNDBINFOID", connDBInfoId);
		row.set("ORGID", orgId);
		row.set("ORGNAME", orgName);
		row.set("REFRESHTOKEN", refreshToken);
		dobj.addRow(row);
		DataAccess.add(dobj);
	}
}
