package com.zoho.reports.connector.jira;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.PushConnector;

import java.util.HashMap;

import org.json.JSONObject;

/** A Jira connector: the Jira plugin pushes the modules' data (see PushConnector). */
public class JIRAConnector extends PushConnector
{
	public JIRAConnector() throws Exception
	{
		super(ConnectorService.JIRASOFT_OP.getGroup());
	}

	public JIRAConnector(long connDBInfoId, ZDBRequest req) throws Exception
	{
		super(ConnectorService.JIRASOFT_OP.getGroup(), connDBInfoId, req);
	}

	/** Sets the connector up for the Jira service in the given workspace (dbId, when given) or a new one; returns DBID, CONNDBINFOID and DBNAME. */
	public HashMap<String, Object> setupProcess(ZDBRequest req, Long dbId, String service) throws Exception
	{
		setupPushConnector(req, dbId, service, new JSONObject());
		HashMap<String, Object> result = new HashMap<>();
		result.put("DBID", dbInfo.getDBID());
		result.put("CONNDBINFOID", dbInfo.getConnectorDBInfoId());
		result.put("DBNAME", ZDBCacheAPI.getDBConfig(dbInfo.getDBID(), req).getDBName());
		return result;
	}
}
