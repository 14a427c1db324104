package com.adventnet.zoho.db.api;

import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Helpers of the report API: the parts of its URL (/api/&lt;email&gt;/&lt;workspace&gt;/&lt;view&gt;), its
 * criteria and the view types it lists.
 */
public class ZDBReportAPIUtil implements ZDBReportAPIErrorCodes
{
	/** The view type ids the API lists (see ZDBMetaDataConstants.ZDBALL_TYPE_MAP). */
	public static final Integer[] ZDBALL_TYPE_ARR = {0, 1, 2, 3, 4, 6, 7};

	public static final Long GEO_NUM = ZDBMetaDataConstants.GEO_NUM;

	/** ZUID given for an API URL without the user's email address. */
	private static final String NO_MAIL_ID_ZUID = "-10";

	/** Actions on a whole workspace, that name no view. */
	private static final Set<String> WORKSPACE_ACTIONS = new HashSet<String>(Arrays.asList("SHARE", "REMOVESHARE", "ADDDBOWNER", "REMOVEDBOWNER", "GETSHAREINFO", "CREATEDASHBOARD",
			"VIEWLIST", "FOLDERLIST", "SHAREDDBINFO", "RENAMEDB", "CREATEFOLDER", "RENAMEFOLDER", "DELETEFOLDER", "MARKWSASFAVOURITE", "UNMARKWSASFAVOURITE", "GETDATABASENAME",
			"GETVIEWINFO", "GETVIEWNAME", "ISVIEWEXIST", "GETRELATEDVIEWSLIST", "GETRELATEDTABLES", "ISANYVIEWSSHAREDINDB", "RENAMEOBJECT", "MOVETOTRASH", "COPYREPORT", "COPYREPORTS",
			"GETSNAPSHOTIDFORDB", "SCHMAILTEST", "ISADMINTAKEOVERENABLED", "ADMINTAKEOVER", "GETCONNECTORCONFIG", "UPDATECONNECTORCONFIG", "CONNECTORSYNCNOW", "CONNECTORRETRYNOW",
			"DELETECONNECTOR", "GETCONNECTORVIEWS", "GETCONNECTORDASHBOARDS", "UPDATECLOUDDBCONNECTION", "DELETEQADB"));

	public static String urlDecode(String value)
	{
		return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	/**
	 * The email address, workspace and view of the API URL, decoded (empty when absent), and the
	 * ZUID of the email address as ZUID ("-10" when the URL has none).
	 */
	public static HashMap<String, String> getAPIComponents(HttpServletRequest request) throws Exception
	{
		String[] parts = (request.getRequestURI() + "///").split("/", -1);
		String email = urlDecode(parts[2]);
		HashMap<String, String> components = new HashMap<String, String>();
		components.put("EMAILID", email);
		components.put("DBNAME", urlDecode(parts[3]));
		components.put("TABLENAME", urlDecode(parts[4]));
		if(email.trim().length() == 0)
		{
			components.put("ZUID", NO_MAIL_ID_ZUID);
		}
		else
		{
			Long zuId = ZDBZIDUtil.getZUIDFromEmailId(email);
			components.put("ZUID", zuId == null ? NO_MAIL_ID_ZUID : zuId.toString());
		}
		return components;
	}

	/**
	 * Every action names a view, except the workspace ones and an export of an SQL query.
	 */
	public static boolean isViewNameRequired(HttpServletRequest request)
	{
		String action = request.getParameter("ZOHO_ACTION");
		if(action == null)
		{
			return true;
		}
		action = action.toUpperCase();
		if("EXPORT".equals(action) && request.getParameter("ZOHO_SQLQUERY") != null)
		{
			return false;
		}
		return !WORKSPACE_ACTIONS.contains(action);
	}

	/**
	 * The request's criteria for the view, checked against it; empty when there is none.
	 */
	public static String getAPICriteria(Long objId, ZDBRequest req) throws Exception
	{
		String criteria = ZDBSecurityAPI.getCriteria(req);
		if(criteria == null || criteria.trim().length() == 0)
		{
			return "";
		}
		ZDBFilterCriteriaUtil.checkAndThrowIfInvalidFilterCriteria(objId, criteria, req);
		return criteria;
	}

	/**
	 * The value of key, or null when it is absent; an absent mandatory key fails with
	 * ATTRIBUTE_NOT_PRESENT_IN_JSON_CONFIGURATION.
	 */
	public static Object getJsonValue(JSONObject json, String key, boolean isMandatory)
	{
		if(json.has(key))
		{
			return json.get(key);
		}
		if(isMandatory)
		{
			throw new ZDBException(ATTRIBUTE_NOT_PRESENT_IN_JSON_CONFIGURATION, new Object[]{key}, null);
		}
		return null;
	}

	/**
	 * The first key that maps to the value, or null.
	 */
	public static Object getKey(Map map, Object value)
	{
		for(Object entry : map.entrySet())
		{
			Map.Entry e = (Map.Entry) entry;
			if(value == null ? e.getValue() == null : value.equals(e.getValue()))
			{
				return e.getKey();
			}
		}
		return null;
	}

    /**
     * Changes the connection of a table imported from a cloud database: the values given in the
     * JSON connInfo (HOST, PORT, USERNAME, PASSWORD, RDBNAME, USESSL, INSTANCENAME, SID) replace
     * those stored, and the connection is tested and stored when anything changed. Answers the
     * connection as it now stands, without its password.
     */
    public static JSONObject updateCloudDBConnection(ZDBRequest req, HttpServletResponse response, Long dbId, Long objId, String connInfo) throws Exception {
        ZDBSecurityAPI.validateIfDBOwnerForObject(objId, req, "");
        if (connInfo == null || connInfo.trim().isEmpty()) {
            throw new ZDBException(ZDBCommonErrorCodes.MISSING_PARAM, new Object[] {"ZOHO_CONNECTION_INFO"}, null);
        }
        JSONObject info = new JSONObject(connInfo);
        Object[] schedule = ZDBCacheAPI.getConfig(objId, req).getScheduleSet();
        Long connId = schedule == null ? null : (Long) schedule[27]; // a table imported from a cloud database keeps its connection
        java.util.List<?> own = connId == null ? ZRCloudDBAPI.getCloudDBDataSourceDetailsOfDatabase(dbId) : java.util.List.of(); // a workspace over a remote database (CREATERDB) has its own
        connId = own.isEmpty() ? connId : (Long) ((Object[]) own.get(0))[0];
        ZRCloudDBAPI.checkAndThrowValidConnIdWithDBID(connId, dbId, req);
        Object[] ds = ZRCloudDBAPI.getCloudDBDataSourceDetails(connId);
        String hostName = info.optString("HOST", (String) ds[4]);
        int port = info.has("PORT") ? Integer.parseInt(info.get("PORT").toString()) : (Integer) ds[5];
        String userName = info.optString("USERNAME", (String) ds[6]);
        String password = info.optString("PASSWORD", (String) ds[7]);
        String instanceName = info.optString("INSTANCENAME", (String) ds[8]);
        String sid = info.optString("SID", (String) ds[9]);
        String cloudDBName = info.optString("RDBNAME", (String) ds[10]);
        Boolean useSSL = info.has("USESSL") ? Boolean.valueOf(info.get("USESSL").toString()) : (Boolean) ds[11];
        boolean updated = ZRCloudDBAPI.editCloudDBDataSource(connId, dbId, (Integer) ds[2], (Integer) ds[3], hostName, sid, instanceName, (String) ds[21], (String) ds[22],
                (String) ds[24], (String) ds[23], port, (String) ds[25], (String) ds[26], userName, password, cloudDBName, useSSL, req.getZUID(), (Long) ds[20]);
        return new JSONObject().put("connectionid", String.valueOf(connId)).put("host", hostName).put("port", String.valueOf(port)).put("username", userName)
                .put("rdbname", cloudDBName == null ? "" : cloudDBName).put("usessl", useSSL).put("updated", updated);
    }
}
