package com.zoho.reports.connector.restapi;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.HashMap;
import java.util.Locale;

public class RESTAPIConnUtil implements ConnectorConstants
{
	/** The name of the module whose row (see CONN_MOD_*) is given. */
	public static String getModuleName(Object[] moduleDetails)
	{
		return (String) moduleDetails[CONN_MOD_NAME];
	}

	/** Each module of the connector, by name, with its module id. */
	public static HashMap<String, Long> getModVsModId(Long connDBInfoId) throws Exception
	{
		String sql = SQLQueryAPI.getSQLString("ZRGetConnRunningModules", new Object[][] {{"CONNDBINFOID", connDBInfoId}});
		HashMap<String, Long> modVsId = new HashMap<>();
		for (Object[] mod : SQLQueryAPI.getAsListOfArray(sql, null))
		{
			modVsId.put((String) mod[CONN_MOD_NAME], ((Number) mod[CONN_MOD_INFO_ID]).longValue());
		}
		return modVsId;
	}

	/** What tells one server from another: the prefix with the host and port of the request, e.g. "opm_host:8060". */
	public static String getUniqueID(ZDBRequest req, String prefix)
	{
		String port = req.getParameter("port");
		return prefix + "_" + req.getParameter("host").trim().toLowerCase(Locale.ENGLISH) + (port == null || port.trim().isEmpty() ? "" : ":" + port.trim());
	}
}
