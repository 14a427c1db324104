package com.zoho.reports.agent.util;

import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.clouddb.CloudDBConstants;
import com.adventnet.zoho.db.clouddb.ZRCloudDBAPI;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.reports.agent.response.handler.cache.AgentTaskResponseCache;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import za.org.apache.commons.csv.CSVPrinter;

/** Helpers of the data agent: the feature's switches, a connection's agent, and the answers of agents to tasks. */
public class ZRAgentUtil implements CloudDBConstants
{
	public static boolean isAgentFeatureEnabled()
	{
		return Boolean.parseBoolean(ZDBGlobalSettings.get("zragent.feature.enabled", "true"));
	}

	/** Whether the user's workspaces may import through an agent: the feature is on and the user is not left out by zragent.feature.excluded.users. */
	public static boolean isAgentFeatureEnabled(Long zuId)
	{
		return isAgentFeatureEnabled() && !ZDBGlobalSettings.isNewImplmn(zuId, "zragent.feature.excluded.users");
	}

	/** Whether the current user may see the agents of all users for support. */
	public static boolean isAgentSupportAdmin()
	{
		return ZDBSecurityAPI.isZDBAdminUser();
	}

	/**
	 * Quotes the names in the query with the literals of the given kind (its index in
	 * QUERY_LEFT_LITERALS_MAPPING: 0 backticks, 1 double quotes, 2 square brackets); an empty or
	 * unknown kind leaves the query as it is.
	 */
	public static String replaceLiterals(String query, String literalKind)
	{
		int kind;
		try
		{
			kind = Integer.parseInt(literalKind.trim());
		}
		catch (RuntimeException e)
		{
			return query;
		}
		if (kind < 0 || kind >= QUERY_LEFT_LITERALS_MAPPING.size())
		{
			return query;
		}
		StringBuilder sb = new StringBuilder(query.length());
		String closing = null;
		for (int i = 0; i < query.length(); i++)
		{
			String c = String.valueOf(query.charAt(i));
			if (closing == null && QUERY_LEFT_LITERALS_MAPPING.contains(c))
			{
				closing = QUERY_RIGHT_LITERALS_MAPPING.get(QUERY_LEFT_LITERALS_MAPPING.indexOf(c));
				sb.append(QUERY_LEFT_LITERALS_MAPPING.get(kind));
			}
			else if (closing != null && closing.equals(c))
			{
				closing = null;
				sb.append(QUERY_RIGHT_LITERALS_MAPPING.get(kind));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String getTableNameFromObjId(Long objId) throws Exception
	{
		return ZDBCacheAPI.getConfig(objId, null).getDisplayName();
	}

	public static Long getAgentIdFromConnId(Long connId) throws Exception
	{
		Object agentId = SQLQueryAPI.getFirstValue("ZRGetAgentIdOfConnection", new Object[][] {{"CONNECTIONID", connId}}, null);
		return agentId == null ? null : ((Number) agentId).longValue();
	}

	public static void setAgentIdAndConnectionId(Long connId, Long agentId) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZRInsertAgentOfConnection", new Object[][] {{"CONNECTIONID", connId}, {"AGENTID", agentId}}, null);
	}

	public static void updateAgentIdAndConnectionId(Long connId, Long agentId) throws Exception
	{
		if (SQLQueryAPI.executeUpdate("ZRUpdateAgentOfConnection", new Object[][] {{"CONNECTIONID", connId}, {"AGENTID", agentId}}, null) == 0)
		{
			setAgentIdAndConnectionId(connId, agentId);
		}
	}

	/** The data source row as the agent takes it: each field under its label, the agent's id under AGENTID. */
	public static JSONObject constructDataSourceJson(Object[] connDet)
	{
		JSONObject dataSource = new JSONObject();
		for (int i = 0; i < CLOUDDBDATASOURCE_LABEL.size() && i < connDet.length; i++)
		{
			if (connDet[i] != null)
			{
				dataSource.put(CLOUDDBDATASOURCE_LABEL.get(i), connDet[i]);
			}
		}
		if (connDet.length > 20 && connDet[20] != null)
		{
			dataSource.put("AGENTID", connDet[20].toString());
		}
		return dataSource;
	}

	/**
	 * Waits for the agent's answer to the task, at most agent.response.wait.millis (default one
	 * minute), and returns it; null when none came.
	 */
	public static JSONObject waitForResponseFromAgent(String taskId, ZDBRequest req) throws Exception
	{
		AgentTaskResponseCache cache = APIFactoryProvider.getZRGeneralUtil().getAgentTaskResponseCache();
		long waitUntil = System.currentTimeMillis() + Long.parseLong(ZDBGlobalSettings.get("agent.response.wait.millis", "60000"));
		long poll = Long.parseLong(ZDBGlobalSettings.get("agent.response.poll.millis", "500"));
		while (true)
		{
			AgentTaskResponse response = cache.getAgentTaskResponse(taskId);
			if (response != null)
			{
				return response.getResponse();
			}
			if (System.currentTimeMillis() >= waitUntil)
			{
				return null;
			}
			Thread.sleep(poll);
		}
	}

	/** The sample files of the task that the request names in AGENT_TASKID. */
	public static Map<String, String> generateSampleCSVFromRedis(ZDBRequest req) throws Exception
	{
		return generateSampleCSVFromRedis(req.getParameter("AGENT_TASKID"), req);
	}

	/**
	 * Writes the sample rows that the agent sent for the task to one CSV file per module: the
	 * answer holds under "data" each module's name (a table name, or QUERY_ and the task id)
	 * with its rows, the column names first. Returns each name with its file's path; an empty
	 * map when no answer came.
	 */
	public static Map<String, String> generateSampleCSVFromRedis(String taskId, ZDBRequest req) throws Exception
	{
		Map<String, String> files = new HashMap<>();
		JSONObject response = waitForResponseFromAgent(taskId, req);
		if (response == null || !response.has("data"))
		{
			return files;
		}
		JSONObject data = response.getJSONObject("data");
		for (String module : data.keySet())
		{
			File file = ZRCloudDBAPI.getFileObj(req.getZUID());
			JSONArray rows = data.getJSONArray(module);
			try (Writer writer = new FileWriter(file))
			{
				CSVPrinter printer = new CSVPrinter(writer);
				for (int i = 0; i < rows.length(); i++)
				{
					JSONArray row = rows.getJSONArray(i);
					String[] values = new String[row.length()];
					for (int j = 0; j < values.length; j++)
					{
						values[j] = row.isNull(j) ? "" : String.valueOf(row.get(j));
					}
					printer.println(values);
				}
				writer.flush();
			}
			files.put(module, file.getAbsolutePath());
		}
		return files;
	}
}
