package com.zoho.reports.connector.zprojects;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorErrorCodes;
import com.zoho.reports.connector.TargetURL;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Calls of the Projects connector to the Projects service, and its stored portal and projects. */
public class ZRZProjectsUtil implements ZRZProjectsConstants
{
	private static final Logger LOGGER = Logger.getLogger(ZRZProjectsUtil.class.getName());

	/** The Projects service's name at the accounts server (setting connector.zp.oauth.service). */
	static String getZProjectsServiceName()
	{
		return ZDBGlobalSettings.get("connector.zp.oauth.service", "ZohoProjects");
	}

	/**
	 * Every item of a list call (path below the portal, e.g. "projects/" or
	 * "projects/{id}/tasks/"), read in pages; the list is the answer's member named key.
	 */
	static JSONArray getItems(String portalId, String path, String key, String accessToken) throws Exception
	{
		JSONArray items = new JSONArray();
		for (int index = 1; ; index += ITEMS_PER_CALL)
		{
			TargetURL get = new TargetURL(ZPROJECTS_API_URL + "/restapi/portal/" + portalId + "/" + path, TargetURL.Method.GET);
			get.addHeader("Authorization", "Zoho-oauthtoken " + accessToken, true, false);
			get.addParam("index", String.valueOf(index), false, false, false);
			get.addParam("range", String.valueOf(ITEMS_PER_CALL), false, false, false);
			int status = get.execute();
			if (status == 204)
			{
				return items;
			}
			if (status != 200)
			{
				throw new ZDBException(ConnectorErrorCodes.CONN_CONXN_200_STATUS_CODE_ERROR, null, null);
			}
			JSONArray page = get.getResponseAsJSONObject().optJSONArray(key);
			if (page == null || page.length() == 0)
			{
				return items;
			}
			for (int i = 0; i < page.length(); i++)
			{
				items.put(page.get(i));
			}
			if (page.length() < ITEMS_PER_CALL)
			{
				return items;
			}
		}
	}

	/** The Projects service tells of changed items: the connector syncs now (unless a fetch is running or the sync-now limit is reached, which is logged). */
	public static void handleProjectsNotify(ZDBRequest req, ZRZProjectsConnector conn) throws Exception
	{
		try
		{
			conn.syncNow(req);
		}
		catch (ZDBException e)
		{
			LOGGER.log(Level.INFO, "Projects notice for connector {0} not acted on: {1}", new Object[] {conn.dbInfo.getConnectorDBInfoId(), e.getMessage()});
		}
	}

	static void insertConnInfo(long connDBInfoId, String portalId, String refreshToken, List<String> projectIds) throws Exception
	{
		DataObject dobj = new WritableDataObject();
		Row row = new Row("ZRZProjectsConnInfo");
		row.set("CONNDBINFOID", connDBInfoId);
		row.set("PORTALID", portalId);
		row.set("REFRESHTOKEN", refreshToken);
		dobj.addRow(row);
		for (String projectId : projectIds)
		{
			Row proj = new Row("ZRZProjectsImportedProjIds");
			proj.set("CONNDBINFOID", connDBInfoId);
			proj.set("PROJECTID", projectId);
			dobj.addRow(proj);
		}
		DataAccess.add(dobj);
	}
}
